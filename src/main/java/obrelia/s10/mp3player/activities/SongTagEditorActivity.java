/*
 * Edits the title, album, artist, genre and cover of one Song that arrives as the "song" extra,
 * and saves the changes to MusicDatabase. onCreate checks the extras, restores the change flags,
 * binds and themes the views, and then calls loadAlbumArt, which ends by calling populateFields to
 * fill the edit boxes and load the genre off the main thread. Text watchers and crop results
 * report through genreChangeListener, and that listener shows the save menu item. The item's
 * visibility then decides whether back presses ask for confirmation and whether saveTags does any
 * work. A new cover goes through pick, then crop into a file from createArtworkUri, then
 * showCover. Every Rx subscription is kept in disposables until onDestroy.
 */
package obrelia.s10.mp3player.activities;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATEActivity;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.yalantis.ucrop.UCrop;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.glide.AlbumArtModel;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.s10.mp3player.storage.ArtworkStorage;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.LocaleUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The theme comes from b(), which reads the "dark_theme" preference, and a() supplies the key that
 * the theme-engine lookups below are given.
 */
public class SongTagEditorActivity extends ATEActivity implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer {
    private static final String TAG = "SongTagEditorActivity";

    @BindView(R.id.album_art_blurred) ImageView albumArtBackground;
    @BindView(R.id.album_art) ImageView albumArt;
    @BindView(R.id.new_track_name) EditText titleEditText;
    @BindView(R.id.new_album_name) EditText albumEditText;
    @BindView(R.id.new_artist_name) EditText artistEditText;
    @BindView(R.id.new_genre_name) EditText genreEditText;
    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * Bound in this order and used only by the dark-theme branch of applyThemeColors.
     */
    @BindViews({R.id.track_title, R.id.album_title, R.id.artist_title, R.id.genre_title})
    List<TextView> titleViews;

    /**
     * Both picker intents use this code, so onActivityResult treats a result from either one the
     * same way.
     */
    private static final int REQUEST_PICK_ARTWORK = 902;
    /**
     * Must equal the request code that UCrop.start(Activity) reports its result under, because
     * startCrop does not pass its own code.
     */
    private static final int CROP_REQUEST = 69;
    /**
     * Each background load and save adds its subscription here, and disposing in onDestroy stops
     * callbacks from reaching views after the screen is gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private Unbinder unbinder;
    private Song song;
    /**
     * title, album, artist and genre hold the values as first loaded, and saveTags compares the
     * edit boxes against them. A null baseline turns off the update for that field.
     */
    private String title;
    private String album;
    private String artist;
    private String genre;
    /**
     * Null until the genre load finishes. Because genre is also null until then, needUpdateGenre
     * stays false and tag is not read. If the load fails, tag gets itemId -1 but genre stays null,
     * so genre edits are not saved.
     */
    private NamedItem tag;
    /**
     * Set by createArtworkUri when a crop starts and kept across recreation. When it is non-null,
     * onSaveClicked clears Glide's disk cache before saving.
     */
    private String coverPath;
    private Context context;
    private boolean resumed;
    /**
     * True when the activity is recreated from saved state. setGenreText then leaves the genre box
     * text alone instead of overwriting it with the database value.
     */
    private boolean restoring;
    /**
     * Both flags are saved in onSaveInstanceState. Either one makes onCreateOptionsMenu show the
     * save item again after recreation.
     */
    private boolean coverChanged;
    private boolean tagChanged;
    private ProgressDialog progressDialog;

    /**
     * Null until onCreateOptionsMenu runs. Its visibility is the one "unsaved edits" signal, read
     * by onBackPressed and saveTags.
     */
    private MenuItem saveMenuItem;
    /**
     * The crop destination. startCrop creates it only when it is null, so later crops in the same
     * session write to the same file.
     */
    private Uri captureUri;

    List<String> filePaths = new ArrayList<>();

    interface OnChangeListener {
        void onChanged(boolean changed);
    }

    /**
     * Works as a one-way latch: true sets tagChanged and shows the save item, and false never
     * hides it. For example, editing a title from "A" to "B" shows the item, and typing "A" back
     * leaves it visible. Calls made before the menu exists are ignored.
     */
    private OnChangeListener genreChangeListener = changed -> {
        if (saveMenuItem != null) {
            if (changed) {
                tagChanged = true;
                saveMenuItem.setVisible(true);
            }
        }
    };

    /**
     * Compares each edit against the text the box held when the watcher was built.
     */
    private static class TagTextWatcher implements TextWatcher {
        private OnChangeListener listener;
        private String originalText;

        public TagTextWatcher(EditText editText, OnChangeListener listener) {
            // The snapshot is taken here, so each watcher has to be added after setText. Otherwise
            // the loaded value itself would count as a change.
            originalText = editText.getText().toString();
            Log.e(TAG, "Origin text:" + originalText);
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the new text is trimmed. For example, with an original of "Song", typing "Song
            // " trims to "Song" and is not a change. Clearing the box gives empty text, which also
            // does not count as a change.
            String newText = s.toString().trim();
            Log.e(TAG, "New text:" + newText);
            boolean changed = !TextUtils.isEmpty(newText) && !newText.equals(originalText);
            listener.onChanged(changed);
        }
    }

    /**
     * Puts the Song under the same "song" key that onCreate reads back, so Song has to be
     * Serializable.
     */
    public static Intent createIntent(Context context, Song song) {
        Intent intent = new Intent(context, SongTagEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("song", song);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public int b() {
        // With no saved preference the default is false, which gives the light style.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)) {
            return R.style.AppThemeDark;
        }
        return R.style.AppThemeLight;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied before super so that resources load in the chosen language.
        super.attachBaseContext(LocaleUtils.applyLocale(base,
                AppPreferences.getInstance(base).getLanguage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent, missing extras or a missing Song each finish the screen before any
        // view is bound.
        if (intent == null) {
            finish();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        Serializable serializable = bundle.getSerializable("song");
        if (serializable == null || !(serializable instanceof Song)) {
            finish();
            return;
        } else {
            // The saved flags are read before song is set. The restoring flag later tells
            // setGenreText not to overwrite the genre box.
            if (savedInstanceState != null) {
                restoring = true;
                coverChanged = savedInstanceState.getBoolean("CoverChanged", false);
                tagChanged = savedInstanceState.getBoolean("TagChanged", false);
                captureUri = savedInstanceState.getParcelable("CaptureUri");
                coverPath = savedInstanceState.getString("CoverPath");
            }
            // saveTags changes this object in place and then publishes it through
            // PlayerBroadcasts.
            song = (Song) serializable;
            filePaths.add(song.path);
            if (filePaths.isEmpty()) {
                finish();
                return;
            }
        }

        setContentView(R.layout.song_tag_editor);
        // The status bar style is applied only for the light theme.
        if (ThemeHelper.isLightTheme(this)) {
            obrelia.mp3player.utils.ViewUtils.applyStatusBarStyle(this);
        }

        // Binding has to come before applyThemeColors, setupToolbar and loadAlbumArt, because all
        // three use the bound views.
        unbinder = ButterKnife.bind(this);

        context = this;

        applyThemeColors();
        setupToolbar();
        // This call also fills the edit fields through populateFields. If song.path is empty, the
        // fields stay blank and no genre is loaded.
        loadAlbumArt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gates the save result toasts: a result that arrives while paused still closes the dialog
        // and the screen, but shows no toast.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A save result that arrives after this point finishes silently, or stays silent on
        // failure, as handled in saveTags.
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        super.onSaveInstanceState(outState);
        outState.putParcelable("CaptureUri", captureUri);
        outState.putString("CoverPath", coverPath);
        outState.putBoolean("CoverChanged", coverChanged);
        outState.putBoolean("TagChanged", tagChanged);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();

        // onCreate may have finished before the views were bound
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public String a() {
        return obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
    }

    /**
     * Each branch loads two targets: a blurred background with a fallback listener, and the plain
     * cover with a default placeholder and error image.
     */
    private void loadAlbumArt() {
        if (TextUtils.isEmpty(song.path)) {
            return;
        }

        // After recreation, a cover that was already cropped is shown from its file instead of the
        // song's stored art.
        if (coverChanged && captureUri != null) {
            Glide.with(context)
                    .load(captureUri)
                    .listener(new com.bumptech.glide.request.RequestListener<Uri, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            // On failure the default drawable is blurred into the background with
                            // the same transforms, so the background never stays empty.
                            Glide.with(SongTagEditorActivity.this.context)
                                    .load(Integer.valueOf(R.drawable.ic_music_default_big))
                                    .transform(new BitmapTransformation[]{
                                            new com.zjs.glidetransform.BlurTransformation(SongTagEditorActivity.this.context
                                                    .getApplicationContext(), 25),
                                            new com.zjs.glidetransform.ColorFilterTransformation(SongTagEditorActivity.this.context, 0x44000000)
                                    })
                                    .into(albumArtBackground);
                            // Returning true tells Glide the listener has handled the failure, so
                            // Glide does not apply its own error handling to this target.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Uri model,
                                         Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache,
                                         boolean isFirstResource) {
                            // Returning false lets Glide put the loaded image into the target as
                            // usual.
                            return false;
                        }
                    })
                    .transform(new BitmapTransformation[]{
                            new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.ColorFilterTransformation(context, 0x44000000)
                    })
                    .into(albumArtBackground);

            Glide.with(context).load(captureUri).placeholder(R.drawable.ic_music_default_big).error(R.drawable.ic_music_default_big).into(albumArt);
        } else {
            Glide.with(context)
                    .load(song)
                    .listener(new com.bumptech.glide.request.RequestListener<AlbumArtModel, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, AlbumArtModel model,
                                         Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            // This is the same fallback as in the crop branch, used when the
                            // song's own art fails to load.
                            Glide.with(SongTagEditorActivity.this.context)
                                    .load(Integer.valueOf(R.drawable.ic_music_default_big))
                                    .transform(new BitmapTransformation[]{
                                            new com.zjs.glidetransform.BlurTransformation(SongTagEditorActivity.this.context
                                                    .getApplicationContext(), 25),
                                            new com.zjs.glidetransform.ColorFilterTransformation(SongTagEditorActivity.this.context, 0x44000000)
                                    })
                                    .into(albumArtBackground);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, AlbumArtModel model,
                                         Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache,
                                         boolean isFirstResource) {
                            return false;
                        }
                    })
                    .transform(new BitmapTransformation[]{
                            new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.ColorFilterTransformation(context, 0x44000000)
                    })
                    .into(albumArtBackground);

            Glide.with(context).load(song).placeholder(R.drawable.ic_music_default_big).error(R.drawable.ic_music_default_big).into(albumArt);
        }

        populateFields();
    }

    /**
     * Each baseline is stored first, then shown with the cursor at the end, and only then is its
     * watcher attached.
     */
    private void populateFields() {
        title = song.title;
        album = song.albumName;
        artist = song.artistName;

        titleEditText.setText(title);
        titleEditText.setSelection(titleEditText.getText().length());
        titleEditText.addTextChangedListener(new TagTextWatcher(titleEditText, genreChangeListener));

        albumEditText.setText(album);
        albumEditText.setSelection(albumEditText.getText().length());
        albumEditText.addTextChangedListener(new TagTextWatcher(albumEditText, genreChangeListener));

        artistEditText.setText(artist);
        artistEditText.setSelection(artistEditText.getText().length());
        artistEditText.addTextChangedListener(new TagTextWatcher(artistEditText, genreChangeListener));

        //  get genre
        Disposable disposable = createGenreSingle()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                    tag = item;
                    setGenreText(item.name);
                }, throwable -> {
                    // The placeholder item has itemId -1, and genre is left null.
                    tag = new NamedItem(-1, "", 0);
                    ThrowableExtension.printStackTrace(throwable);
                });
        disposables.add(disposable);
    }

    /**
     * When restoring, the box keeps its current text, which the watcher then takes as its
     * original, while the genre baseline still comes from the database.
     */
    private void setGenreText(String genre) {
        this.genre = genre;
        if (!restoring) {
            genreEditText.setText(genre);
        }
        genreEditText.setSelection(genreEditText.getText().length());
        genreEditText.addTextChangedListener(new TagTextWatcher(genreEditText, genreChangeListener));
    }

    private Single<NamedItem> createGenreSingle() {
        // The long song id is narrowed to int, the same way saveTags narrows it for the genre
        // mappings.
        return Single.fromCallable(() -> MusicDatabase.getInstance().getGenreForSong((int) song.id));
    }

    private void applyThemeColors() {
        // The dark branch colors the four labels and tints the edit boxes. The light branch colors
        // each box's background by focus.
        if (!ThemeHelper.isLightTheme(this)) {
            int primaryColor = com.afollestad.appthemeengine.Config.p(this, a());
            int textColor = com.afollestad.appthemeengine.Config.n(this, a());

            ButterKnife.apply(titleViews, (ButterKnife.Action<TextView>) (view, index) -> view.setTextColor(primaryColor));

            List<EditText> editTextList = new ArrayList<>();
            editTextList.add(titleEditText);
            editTextList.add(albumEditText);
            editTextList.add(artistEditText);
            editTextList.add(genreEditText);

            int iconColor = ThemeHelper.resolveIconColor(com.afollestad.appthemeengine.Config.h(this, a()));
            ButterKnife.apply(editTextList, (editText, index) -> {
                com.afollestad.appthemeengine.util.TintHelper.setTintAuto(editText, iconColor, false);
                editText.setTextColor(textColor);
            });
        } else {
            int primaryColor = com.afollestad.appthemeengine.Config.p(this, a());
            int textColor = com.afollestad.appthemeengine.Config.n(this, a());
            int accentColor = com.afollestad.appthemeengine.Config.j(this, a());

            List<EditText> editTextList = new ArrayList<>();
            editTextList.add(titleEditText);
            editTextList.add(albumEditText);
            editTextList.add(artistEditText);
            editTextList.add(genreEditText);

            // One listener is shared by all four boxes. It recolors a box's background each time
            // that box gains or loses focus.
            View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
                v.getBackground().setColorFilter(hasFocus ? accentColor : primaryColor, PorterDuff.Mode.SRC_IN);
            };

            ButterKnife.apply(editTextList, (editText, index) -> {
                editText.setTextColor(textColor);
                // The initial color follows each box's focus state now, because the listener fires
                // only on later focus changes.
                editText.getBackground().setColorFilter(editText.hasFocus() ? accentColor : primaryColor, PorterDuff.Mode.SRC_IN);
                editText.setOnFocusChangeListener(focusChangeListener);
            });
        }
    }

    // setup
    public void setupToolbar() {
        // setSupportActionBar must run first, or getSupportActionBar has nothing to return.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.edit_tags));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.song_edit_menu, menu);
        // Changes reported before this point were ignored by genreChangeListener, so the restored
        // tagChanged and coverChanged flags are what bring the item back.
        saveMenuItem = menu.findItem(R.id.menu_save);
        if (saveMenuItem != null) {
            saveMenuItem.getIcon().setColorFilter(getResources()
                    .getColor(R.color.alert_theme_yellow), PorterDuff.Mode.SRC_ATOP);

            if (tagChanged || coverChanged)
                saveMenuItem.setVisible(true);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up goes through onBackPressed, so it gets the same discard confirmation as the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_save) {
            Analytics2.trackEvent(context, "歌曲信息修改", "Save");
            onSaveClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title must be non-empty. coverPath is set as soon as a crop starts, so the
     * cache-clearing path runs whenever a crop was started, even if it was cancelled.
     */
    private void onSaveClicked() {
        //check title
        if (TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
            Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        //if cover changed
        if (coverPath != null) {
            // Glide requires clearDiskCache to run off the main thread, so it runs on the io
            // scheduler. saveTags then runs on the main thread. If this step fails, the error is
            // only printed and saveTags does not run.
            Disposable disposable = io.reactivex.Completable.fromAction(() -> {
                Glide.get((Context) this).clearDiskCache();
                Message message = Message.obtain(null, 8209);
                MainActivity.postMessage(message, 0);
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::saveTags, e -> ThrowableExtension.printStackTrace(e));
            disposables.add(disposable);
        } else {
            saveTags();
        }
    }

    @Override
    public void onBackPressed() {
        // A visible save item means there are edits that have not been saved.
        if (saveMenuItem.isVisible()) {
            confirmDiscard();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Confirming finishes the screen without saving, and cancelling only closes the dialog. If the
     * dialog cannot be shown, the error is printed and the screen stays open.
     */
    private void confirmDiscard() {
        try {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                    .title(R.string.discard)
                    .content(R.string.tag_edit_discard_change)
                    .positiveText(R.string.button_ok)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> finish())
                    .onNegative((dialog, which) -> {
                        Analytics2.trackEvent(context, "歌曲信息修改", "Discard");
                        dialog.dismiss();
                    })
                    .show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The database work runs on a new thread and the result is handled on the main thread. The
     * work is done only when the save item is visible.
     */
    private void saveTags() {
        showSavingDialog();
        Disposable disposable = Single.create((SingleOnSubscribe<Boolean>) subscriber -> {
            if (saveMenuItem.isVisible()) {
                String musicTitle = titleEditText.getText().toString().trim();
                String musicAlbum = albumEditText.getText().toString().trim();
                String musicArtist = artistEditText.getText().toString().trim();
                String musicGenre = genreEditText.getText().toString().trim();

                // A field is updated only when its baseline exists and differs from the trimmed
                // box text. For example, an album baseline of "Foo" with an empty box gives
                // needUpdateAlbum = true, and the album is saved as "".
                boolean needUpdateTitle = title != null && musicTitle != null && !title.equals(musicTitle);
                boolean needUpdateAlbum = album != null && musicAlbum != null && !album.equals(musicAlbum);
                boolean needUpdateArtist = artist != null && musicArtist != null && !artist.equals(musicArtist);
                boolean needUpdateGenre = genre != null && musicGenre != null && !genre.equals(musicGenre);
                // A new cover needs both a finished crop (coverChanged) and a destination file
                // (coverPath).
                boolean needUpdateCover = coverChanged && coverPath != null;
                // The old cover path is captured before song.coverUrl is overwritten, so the old
                // file can be deleted after the save succeeds.
                String oldCoverUrl = song.coverUrl;

                // 没有任何更新
                if (!needUpdateAlbum && !needUpdateArtist
                        && !needUpdateTitle && !needUpdateGenre && !needUpdateCover) {
                    // With nothing to update, the result still counts as success, so the screen
                    // closes as after a real save.
                    subscriber.onSuccess(true);
                    return;
                }

                // 更新音乐信息
                if (needUpdateAlbum || needUpdateArtist || needUpdateTitle || needUpdateCover) {
                    // 修改艺术家
                    if (needUpdateArtist) {
                        Analytics2.trackEvent(context,
                                "歌曲信息修改", "修改信息项/Artist");
                        long artistId = MusicDatabase.getInstance()
                                .getOrCreateArtistId(musicArtist);
                        song.artistName = musicArtist;
                        song.artistId = artistId;
                    }

                    //修改专辑
                    if (needUpdateAlbum) {
                        Analytics2.trackEvent(context,
                                "歌曲信息修改", "修改信息项/Album");
                        long albumId = MusicDatabase.getInstance()
                                .getOrCreateAlbumId(musicAlbum, song.artistName);
                        song.albumName = musicAlbum;
                        song.albumId = albumId;
                    }

                    //修改标题
                    if (needUpdateTitle) {
                        Analytics2.trackEvent(context,
                                "歌曲信息修改", "修改信息项/Title");
                        song.title = musicTitle;
                    }

                    //更新封面
                    if (needUpdateCover) {
                        song.coverUrl = coverPath;
                    }

                    // One updateSong call writes every song field together. If it fails, the genre
                    // and cover steps are skipped and the result is false, but the in-memory song
                    // has already been changed.
                    boolean isUpdated = MusicDatabase.getInstance().updateSong(song);
                    if (!isUpdated) {
                        subscriber.onSuccess(false);
                        return;
                    }
                }

                // 修改Genre
                if (needUpdateGenre) {
                    Analytics2.trackEvent(context, "歌曲信息修改", "修改信息项/Genre");
                    int genreId = MusicDatabase.getInstance().getOrCreateGenreId(musicGenre);
                    // A genreId of -1 means the lookup failed. An itemId of -1 means the song has
                    // no mapping yet, so one is inserted. A different id replaces the old pair:
                    // for example, old id 3 and new id 7 turn (songId, 3) into (songId, 7). An
                    // equal id changes nothing.
                    if (genreId != -1) {
                        if (tag.itemId == -1) {
                            List<Pair<Integer, Integer>> pairList = new ArrayList<>();
                            pairList.add(Pair.create(((int) song.id), genreId));
                            boolean insertSuccess = MusicDatabase.getInstance().saveGenreMappings(pairList);
                            if (!insertSuccess) {
                                Log.e(TAG, "insert  genre and audio map failed");
                            }
                        } else if (genreId != tag.itemId) {
                            Pair<Integer, Integer> newPair = Pair.create(((int)song.id), genreId);
                            Pair<Integer, Integer> oldPair = Pair.create(((int)song.id), tag.itemId);
                            boolean updateSuccess = MusicDatabase.getInstance().updateGenreMapping(newPair, oldPair);
                            if (!updateSuccess) {
                                Log.e(TAG, "update  genre and audio map failed");
                            }
                        }
                    } else {
                        Log.e(TAG, "Update genre failed");
                    }
                }

                //通知刷新封面
                if (needUpdateCover) {
                    // clean album art cache
                    if (!TextUtils.isEmpty(oldCoverUrl) && !oldCoverUrl.equals(coverPath)) {
                        File cacheCover = new File(oldCoverUrl);
                        if (cacheCover.exists()) {
                            cacheCover.delete();
                        }
                    }
                    // The change time is recorded per song id before subscribers are signalled.
                    PlayerBroadcasts.coverChangeTimes.put(this.song.id, System.currentTimeMillis());
                    PlayerBroadcasts.songCoverChangedSubject.onNext(true);
                }

                subscriber.onSuccess(true);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    if (resumed) {
                        if (saved) {
                            //if update current
                            if (song.id == PlayerBroadcasts.songId) {
                                updateNowPlaying();
                            }
                            hideSavingDialog();
                            Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            hideSavingDialog();
                            Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        hideSavingDialog();
                        if (saved) {
                            if (song.id == PlayerBroadcasts.songId) {
                                updateNowPlaying();
                            }
                            finish();
                        }
                    }
                }, throwable -> {
                    if (resumed) {
                        hideSavingDialog();
                        Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        hideSavingDialog();
                        finish();
                    }
                    ThrowableExtension.printStackTrace(throwable);
                });
        disposables.add(disposable);
    }

    /**
     * The controller refresh runs on BackgroundExecutor, and its subscription is tied to this
     * screen's disposables. The edited song is then published as the current song.
     */
    private void updateNowPlaying() {
        //clear controller
        Disposable disposable = BackgroundExecutor.execute(MusicController::refreshCurrentTrack);
        disposables.add(disposable);

        //send broadcasts
        PlayerBroadcasts.currentSong = song;
        PlayerBroadcasts.songSubject.onNext(PlayerBroadcasts.currentSong);
    }

    /**
     * The dialog is created once and then reused. Because it cannot be cancelled, only
     * hideSavingDialog closes it.
     */
    private void showSavingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.saving_tags));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideSavingDialog() {
        // Calling this when no dialog exists or it is already hidden does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @OnClick(R.id.album_art)
    public void chooseAlbumArtwork() {
        pickArtwork();
    }

    /**
     * ACTION_PICK is used when some app can handle it. Otherwise, or if starting it throws, the
     * GET_CONTENT chooser is used with the same request code.
     */
    private void pickArtwork() {
        try {
            Intent getRingtone = new Intent(Intent.ACTION_PICK);
            getRingtone.setType("image/*");
            if (getRingtone.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(getRingtone, REQUEST_PICK_ARTWORK);
            } else {
                pickArtworkFallback();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            pickArtworkFallback();
        }
    }

    private void pickArtworkFallback() {
        try {
            Intent getRingtone = new Intent(Intent.ACTION_GET_CONTENT);
            getRingtone.setType("image/*");
            getRingtone.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(getRingtone, null), REQUEST_PICK_ARTWORK);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result with no data is passed on to super unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            switch (requestCode) {
                case REQUEST_PICK_ARTWORK:
                    Uri chosenImageUri = data.getData();
                    // A pick with no image URI is ignored, and no crop starts.
                    if (chosenImageUri == null)
                        return;

                    startCrop(chosenImageUri);
                    break;
                case CROP_REQUEST:
                    // startCrop normally sets captureUri before cropping, so this first branch is
                    // the usual one. The else branch reads the destination from the crop result
                    // instead.
                    if (captureUri != null) {
                        genreChangeListener.onChanged(true);
                        coverChanged = true;
                        showCover(captureUri);
                    } else {
                        captureUri = UCrop.getOutput(data);
                        genreChangeListener.onChanged(true);
                        coverChanged = true;
                        showCover(captureUri);
                    }
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // The error extra may be missing, and in that case a generic failure toast is shown.
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                Log.e(TAG, "handleCropError: ", cropError);
                Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The crop is square and at most 640 by 640, written as JPEG into captureUri. The destination
     * file is created only once per session, so repeated crops overwrite the same file.
     */
    private void startCrop(Uri uri) {
        if (captureUri == null)
            captureUri = createArtworkUri();

        UCrop uCrop = UCrop.of(uri, captureUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(640, 640);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        options.setShowCropFrame(true);
        uCrop.withOptions(options);

        //noinspection ConstantConditions
        uCrop.start(this);
    }

    /**
     * The folder name is the hashCode of the baseline title_album_artist, not the edited text, and
     * it may be negative. A null part becomes "null", as in "x_null_y". Files already in the
     * folder, other than the song's current cover, are deleted first; the current cover is removed
     * once a save with the new cover succeeds. The timestamped name gives each crop
     * a new path. Sets coverPath as a side effect; saveTags takes it as the new cover once a crop
     * has finished and set coverChanged.
     */
    private Uri createArtworkUri() {
        String fileName = title + "_" + album + "_" + artist;
        File albumArtDir = new File(ArtworkStorage.getArtworkDir(this), fileName.hashCode() + "/");
        if (!albumArtDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            albumArtDir.mkdirs();
        } else if (albumArtDir.isDirectory()) {
            String[] files = albumArtDir.list();
            for (String str : files) {
                if (!new File(albumArtDir, str).getAbsolutePath().equals(song.coverUrl))
                    new File(albumArtDir, str).delete();
            }
        }

        // The timestamp gives the file a name that is unique within its folder.
        File artwork = new File(albumArtDir, System.currentTimeMillis() + ".artwork");
        if (!artwork.exists()) {
            try {
                artwork.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        coverPath = artwork.getAbsolutePath();
        return Uri.fromFile(artwork);
    }

    private void showCover(Uri uri) {
        // Both loads skip the memory and disk caches. captureUri names the same file across
        // repeated crops, so a cached image for that URI could show an earlier crop.
        Glide.with(context).load(uri).dontAnimate().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(albumArt);
        Glide.with(context)
                .load(uri)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .transform(new BitmapTransformation[]{
                        new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                        new com.zjs.glidetransform.ColorFilterTransformation(context, 0x44000000)
                })
                .into(albumArtBackground);
    }
}
