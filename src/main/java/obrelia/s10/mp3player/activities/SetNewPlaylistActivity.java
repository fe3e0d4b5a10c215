/*
 * Lets the user pick songs to add to a playlist passed in the launching intent. Songs are loaded
 * on a background scheduler, narrowed by a search box or a recent-songs toggle, and shown in a
 * selectable list whose callback keeps the toolbar title at the selected count. When opened from a
 * playlist detail screen, the playlist's existing song ids are first loaded and sorted into
 * selectedSongIds. In that case onCreate calls loadSongs only after the sort, so songs already in
 * the playlist can be hidden by binary search. Confirming turns the selected ids into file paths,
 * adds them through PlaylistDatabase and returns a new Playlist holding the result count, and
 * every Rx subscription sits in one CompositeDisposable cleared in onDestroy.
 */
package obrelia.s10.mp3player.activities;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;
import io.reactivex.Single;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.customizers.ATEMenuItemCustomizer;
import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.adapters.SongSelectionListAdapter;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.SelectedSong;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.SongQuery;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.provider.MediaStoreUris;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.repository.CursorMapper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.widgets.EditText;
import obrelia.s10.mp3player.widgets.indexScroller.IndexSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * b() picks the activity theme, and b(int) and a(int) style the confirm menu item for the theme
 * engine.
 */
public class SetNewPlaylistActivity extends BaseActivity implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer, ATEMenuItemCustomizer {

    @BindView(R.id.tb_toolbar)
    Toolbar mToolbar;

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    ActionBar actionBar;
    @BindView(R.id.search_layout)
    View searchLayout;
    @BindView(R.id.search_hint_layout)
    View searchHintLayout;
    @BindView(R.id.search_right_icon)
    ImageView searchRightIcon;
    @BindView(R.id.search_edit_text)
    EditText searchEditText;
    @BindView(R.id.nothing_found_view)
    TextView nothingFoundTextView;
    @BindView(R.id.header_layout)
    LinearLayout headerLayout;

    private Unbinder unbinder;

    /**
     * Read only in setupViews, so the title starts at the zero-track text; later titles come from
     * the adapter callback, whose parameter shadows this field.
     */
    int selectedCount = 0;

    //搜索查询字符串
    private String searchQuery;

    //输入法管理 管理键盘显示隐藏
    private InputMethodManager inputMethodManager;

    /**
     * Holds the parent-song load, the text-change listener, each confirm task and the current
     * loadSongs subscription; clear() in onDestroy disposes them all.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * The most recent loadSongs subscription, kept so the next call can dispose it before starting
     * another.
     */
    private Disposable searchSubscription;
    /**
     * Set by the song-type popup; loadSongs honours it only while the search query is empty.
     */
    private boolean recentSongsOnly;


    /**
     * Deserialized from the "Extra_Playlist" extra; a negative playlistId makes confirm return -1
     * without writing anything.
     */
    Playlist playlist;
    boolean fromPlaylistDetail = false;


    SongSelectionListAdapter adapter;
    //当前歌单中已有歌曲的 id（已排序）
    ArrayList<Long> selectedSongIds = new ArrayList<>();
    //当前显示的歌曲
    ArrayList<SelectedSong> songItems = new ArrayList<>();


    /**
     * Callers get the result in onActivityResult with request code 120, under the same two extra
     * keys used here.
     */
    public static void start(Activity activity, Playlist playlist, boolean fromPlaylistDetail) {
        Intent intent = new Intent(activity, SetNewPlaylistActivity.class);
        intent.putExtra("Extra_Playlist", playlist);
        intent.putExtra("from_playlist_detail", fromPlaylistDetail);
        activity.startActivityForResult(intent, 120);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_playlist);

        if (ThemeHelper.isLightTheme(this)) {
            obrelia.mp3player.utils.ViewUtils.applyStatusBarStyle((Activity) this);
        }


        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Binding must follow setContentView, since the annotated views are looked up in the
        // inflated layout.
        unbinder = ButterKnife.bind(this);

        playlist = (Playlist) getIntent().getSerializableExtra("Extra_Playlist");
        fromPlaylistDetail = getIntent().getBooleanExtra("from_playlist_detail", false);

        //歌类型选择 的 header view
        final View songSelectView = LayoutInflater.from(SetNewPlaylistActivity.this).inflate(R.layout.header_item_song_selection_all,null,false);
        songSelectView.findViewById(R.id.song_type_layout).setOnClickListener(view -> {
            showSongTypeMenu(view);
        });
        //Create the adapter
        adapter = new SongSelectionListAdapter(this, Collections.emptyList(),songSelectView, (songs, selectedCount) -> {
            String selectedCountTitle = MpUtils.getQuantityText(SetNewPlaylistActivity.this, R.plurals.NNNtracks_selected, selectedCount);
            actionBar.setTitle(selectedCountTitle);
        });
        recyclerView.setAdapter(adapter);

        // setupViews assigns actionBar, which the adapter callback above dereferences, and sets
        // the layout manager.
        setupViews();

        //同步当前歌单歌曲的id 集合，需要在加载当前歌单“全部， 最近”的歌曲列表之前
        if(fromPlaylistDetail){
            // first() takes one emission, or an empty list if none arrives, so later changes to
            // the playlist's songs do not reload this screen.
            subscriptions.add(playlist.getSongs()
                    .first(Collections.emptyList())
                    .map(songs -> {
                        List<Long> songsIds = Stream.of(songs).mapIndexed((index, songs1) -> songs1.id).toList();

                        //排序，供加载歌曲时二分查找
                        selectedSongIds.clear();
                        selectedSongIds.addAll(songsIds);
                        // Sorting is required because loadSongs finds existing songs with
                        // Collections.binarySearch, which gives wrong answers on an unsorted list.
                        Collections.sort(selectedSongIds);


                        return selectedSongIds;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(songsIds -> loadSongs(), throwable -> ThrowableExtension.printStackTrace(throwable)));
        }else {
            loadSongs();
        }



    }

    /**
     * The popup shows only the type not currently chosen; picking it flips recentSongsOnly,
     * reloads and renames the header title.
     */
    private void showSongTypeMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.song_type_menu);
        //隐藏当前已选中的类型
        if (recentSongsOnly) {
            popupMenu.getMenu().findItem(R.id.menu_recent_songs).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.menu_all_song).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(item -> {
            TextView songTypeTitle = (TextView)view.findViewById(R.id.song_type_title);
            switch (item.getItemId()) {
                case R.id.menu_all_song:
                    recentSongsOnly = false;
                    loadSongs();
                    songTypeTitle.setText(R.string.all_songs);
                    break;
                case R.id.menu_recent_songs:
                    recentSongsOnly = true;
                    loadSongs();
                    songTypeTitle.setText(R.string.playlist_recently_played);
                    break;
                default:
                    break;
            }
            return false;
        });
        popupMenu.show();
    }

    @Override
    public int b() {
        // Uses the "dark_theme" preference, defaulting to the light style when unset.
        return PreferenceManager.getDefaultSharedPreferences(SetNewPlaylistActivity.this).getBoolean("dark_theme", false) ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    protected void onDestroy() {
        subscriptions.clear();
        // Detaching the adapter must happen before unbind, because unbind sets recyclerView to
        // null.
        recyclerView.setAdapter(null);

        unbinder.unbind();
        super.onDestroy();
    }



    private void setupViews() {
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            //显示返回按钮
            actionBar.setDisplayHomeAsUpEnabled(true);
            String selectedCountTitle = MpUtils.getQuantityText(this, R.plurals.NNNtracks_selected, selectedCount);
            actionBar.setTitle(selectedCountTitle);
        }

        //Set up the RecyclerView
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(this));


        //搜索框的主题颜色
        int searchHintLayoutTextSecondaryColor = Config.p(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this));
        ((TextView) searchLayout.findViewById(R.id.search_hint_title)).setTextColor(searchHintLayoutTextSecondaryColor);
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(searchEditText, Config.D(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this)), false);
        ((ImageView) searchLayout.findViewById(R.id.search_hint_icon)).setColorFilter(new PorterDuffColorFilter(searchHintLayoutTextSecondaryColor, PorterDuff.Mode.SRC_IN));

        //right close icon button
        searchRightIcon.setColorFilter(new PorterDuffColorFilter(searchHintLayoutTextSecondaryColor, PorterDuff.Mode.SRC_IN));
        // Clearing the text makes textChanges emit an empty string, which after the debounce
        // reaches applySearchQuery and empties the list.
        searchRightIcon.setOnClickListener(v -> {
            if (searchEditText != null && !"".equals(searchEditText.getText().toString())) {
                searchEditText.setText("");
            }
        });




        int searchEditTextTextPrimaryColor = Config.n(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this));
        nothingFoundTextView.setTextColor(searchEditTextTextPrimaryColor);
        searchEditText.setTextColor(searchEditTextTextPrimaryColor);


        // The search key only hides the keyboard; results already follow the debounced text
        // changes.
        searchEditText.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                return true;
            }
            return false;
        });
        // Consumes the back key while the search box exists; with an empty query it also restores
        // the hint, the header and the full list, otherwise the filtered results stay.
        searchEditText.setBackKeyListener(() -> {
            if (searchEditText == null) {
                return false;
            }
            hideKeyboard();
            searchEditText.clearFocus();
            if (TextUtils.isEmpty(searchQuery)) {
                searchHintLayout.setVisibility(View.VISIBLE);
                searchEditText.setVisibility(View.GONE);
                searchRightIcon.setVisibility(View.GONE);

                adapter.setShowHeader(true);

                loadSongs();
            }
            return true;
        });
        // Opening search hides the header and clears the list through applySearchQuery(null), so
        // nothing shows until text is typed.
        searchLayout.setOnClickListener(view -> {
            searchHintLayout.setVisibility(View.GONE);
            searchEditText.setVisibility(View.VISIBLE);
            //自动获取焦点
            searchEditText.requestFocus();
            searchRightIcon.setVisibility(View.VISIBLE);

            adapter.setShowHeader(false);
            adapter.notifyItemChanged(0);

            applySearchQuery(null);

            inputMethodManager.showSoftInput(searchEditText, 0);
        });

        //监听输入
        subscriptions.add(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(searchEditText)
                        .skip(1L)
                        .debounce(200L, TimeUnit.MILLISECONDS)
                        .toFlowable(io.reactivex.BackpressureStrategy.LATEST) // Only deliver the latest value that has not yet been delivered
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(text -> {
                    // skip(1) drops the current text that textChanges emits on subscribe, and
                    // debounce waits 200 ms of quiet, so typing "abc" quickly delivers one "abc".
                    applySearchQuery(text.toString());
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                })
        );



    }

    private void hideKeyboard() {
        if (searchEditText != null) {
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            searchEditText.clearFocus();
        }
    }

    /**
     * Null or blank queries empty the adapter's list directly with no reload; others are cut to
     * 512 characters and lowercased, so "Hello " becomes "hello " with its trailing space kept.
     */
    private void applySearchQuery(String query) {
        searchQuery = query;
        if (searchQuery == null || searchQuery.trim().equals("")) {
            adapter.getSongs().clear();
            adapter.notifyDataSetChanged();
        } else {
            if (searchQuery.length() > 512) {
                searchQuery = searchQuery.substring(0, 512);
            }

            searchQuery = searchQuery.toLowerCase();

            loadSongs();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_confrim:
                if(!fromPlaylistDetail){
                    Analytics2.trackEvent(this, "Playlist创建", "选择歌曲界面/确认");
                }

                // 歌单 id 无效时返回 -1，否则返回选中数量或添加结果
                subscriptions.add(Single.fromCallable(()->{
                    // -1 signals a negative playlist id; 0 means nothing was selected.
                    int numTracked = -1;
                    if(playlist.playlistId >=0){
                        int selectedSize = adapter.getSelectedIds().size();
                        if(selectedSize>0){
                            // blockingFirst is acceptable here because the callable runs on
                            // Schedulers.single; every song is checked against every selected id
                            // to collect its path.
                            List<String> voPaths = Stream.of((List<Song>) DataManager.getInstance().getSongs().blockingFirst(Collections.emptyList()))
                                    .filter(song -> Stream.of(adapter.getSelectedIds()).anyMatch(q->q.equals(song.id)))
                                    .map(song->song.path)
                                    .toList();
                            // The count returned is whatever addTracksToPlaylist reports, not
                            // necessarily the number of selected songs.
                            numTracked = PlaylistDatabase.addTracksToPlaylist(playlist.playlistId, voPaths);
                        } else {
                            numTracked = selectedSize;
                        }
                    }
                    return numTracked;
                }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> {
                            Intent returnIntent = new Intent();
                            // The caller receives a fresh Playlist with the same id and name and
                            // the count above, for example -1 for an invalid id.
                            returnIntent.putExtra("Extra_Playlist", new Playlist(playlist.playlistId, playlist.name, integer));

                            returnIntent.putExtra("from_playlist_detail", fromPlaylistDetail);
                            setResult(Activity.RESULT_OK, returnIntent);

                            // finish runs after setResult so the result is delivered with
                            // RESULT_OK.
                            finish();
                            },throwable -> ThrowableExtension.printStackTrace(throwable)));

                return true;
            case android.R.id.home:
                if(!fromPlaylistDetail){
                    Analytics2.trackEvent(this, "Playlist创建", "选择歌曲界面/返回");
                }
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        super.onCreateOptionsMenu(menu);
        // Any action_search item present once the superclass has built the menu is dropped,
        // leaving the confirm action.
        menu.removeItem(R.id.action_search);
        return true;
    }


    @Override
    public int b(int menuItemId) {
        switch (menuItemId) {
            case R.id.action_confrim:
                return Config.F(this, a());
        }
        return 0;
    }

    @Override
    public boolean a(int menuItemId) {
        return menuItemId == R.id.action_confrim;
    }


    // 更新songItems
    private void loadSongs() {

        // CompositeDisposable.remove also disposes, so a slower earlier load cannot overwrite
        // newer results.
        if (searchSubscription != null && !searchSubscription.isDisposed())
            subscriptions.remove(searchSubscription);

        // An empty query passes every song; otherwise a song matches when its lowercased title
        // contains the query, so "lo" matches "Hello".
        Observable<List<Song>> songsObservable = DataManager.getInstance().getFilteredSongs(song -> {
            if (TextUtils.isEmpty(searchQuery)) return true;
            return song.title.toLowerCase().contains(searchQuery.toLowerCase());
        });
        // The recently-played filter applies only when there is no search query, so searching
        // always covers all songs.
        searchSubscription = (TextUtils.isEmpty(searchQuery) && recentSongsOnly ? songsObservable.map(songs -> {
            // Queries the recently-played content URI and maps each row to a (song id, time
            // played) pair.
            SongQuery sq = new SongQuery.Builder()
                    .setUri(MediaStoreUris.RecentlyPlayed.CONTENT_URI).build();
            // Recently played (song id, time played) pairs.
            List<Pair> recSoPaList = (List<Pair>) CursorMapper.<Pair>map(AppContext.getInstance().getAppContext(),
                    c->Pair.create(c.getLong(c.getColumnIndexOrThrow("songid")), c.getLong(c.getColumnIndexOrThrow("timeplayed"))), sq ).blockingFirst(Collections.emptyList());
            // Keeps songs whose id appears in any pair, in the order of the song list; the time
            // played is not used.
            return Stream.of(songs).filter(song-> Stream.of(recSoPaList).anyMatch(p->p.first.equals(song.id))).toList();
        }) : songsObservable)
                .map(songs -> {
                //筛选选中的歌曲Id，调整位置，选中状态
                songItems.clear();
                // songItems is one shared list cleared on each load, and the same instance is
                // handed to the adapter.
                songItems.ensureCapacity(songs.size());
                for (Song song : songs) {
                    SelectedSong currentSong = new SelectedSong(song);
                    // Songs already in the playlist are left out; when not opened from a playlist
                    // detail screen selectedSongIds is empty and nothing is skipped.
                    if(Collections.binarySearch(selectedSongIds, currentSong.id) >=0 ){
                        continue;
                    }
                    songItems.add(currentSong );
                    // Restores the check mark on songs the user selected before this reload, for
                    // example before a search changed the list.
                    if (Stream.of(adapter.getSelectedIds()).anyMatch(q->q.equals(currentSong.id))) {
                        currentSong.marked = true;
                    }
                }
                // Orders the items by section before they reach the adapter.
                IndexSorter.<SelectedSong>sortBySection(songItems);
                return songItems;
            })
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(songSelections -> {
            adapter.setSongs(songSelections);
            adapter.notifyDataSetChanged();
            // With no results, the header layout is added while the header is shown, and the
            // nothing-found text appears.
            if (songSelections.isEmpty()) {
                if (adapter.getShowHeader()) {
                    adapter.addHeader(headerLayout);
                }
                nothingFoundTextView.setVisibility(View.VISIBLE);
            } else {
                nothingFoundTextView.setVisibility(View.GONE);
            }
            //This subscription is cleaned up in onDestroy.
        }, throwable -> {
            ThrowableExtension.printStackTrace(throwable);
        });
        // Added so onDestroy disposes it and the next loadSongs call can remove it.
        subscriptions.add(searchSubscription);
    }





}
