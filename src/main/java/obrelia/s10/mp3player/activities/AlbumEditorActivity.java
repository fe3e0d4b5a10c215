/*
 * Lets the user rename an album and replace its cover, starting from an AlbumArt passed in the
 * launch intent by newIntent. onCreate checks the extra, restores the change flags and crop target
 * after a configuration change, binds views, and then loadAlbumArt shows either the pending
 * cropped image or the stored art before filling the name field. Typing in the field and finishing
 * a crop both mark the edit as modified, which shows the save menu item. Saving writes the new
 * album name and cover path to MusicDatabase on a background thread, and the result is handled
 * back on the main thread.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATEActivity;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.yalantis.ucrop.UCrop;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.glide.AlbumArtModel;
import obrelia.s10.mp3player.model.AlbumArt;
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
 * Screen for editing one album's name and artwork; the theme key comes from a() and the style from
 * b().
 */
public class AlbumEditorActivity extends ATEActivity implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer {

    @BindView(R.id.album_art)
    ImageView albumArt;

    @BindView(R.id.new_album_name)
    EditText albumEditText;

    @BindView(R.id.album_title)
    TextView titleView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.album_art_blurred)
    ImageView albumArtBackground;

    /**
     * Holds the save subscription so onDestroy can dispose it if the activity goes away mid-save.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Tracked in onResume and onPause so the save result only shows toasts while the screen is in
     * the foreground.
     */
    private boolean resumed;

    private MenuItem saveMenuItem;
    private Unbinder unbinder;
    private ProgressDialog progressDialog;

    private AlbumArt album;

    /**
     * coverChanged and tagChanged are written to the saved instance state, so a pending edit
     * survives rotation and keeps the save item visible.
     */
    private boolean coverChanged;
    private boolean tagChanged;
    /**
     * Destination of the crop; once set, every later crop writes to this same URI.
     */
    private Uri captureUri;
    /**
     * Absolute path of the crop output file; saveTags stores this path as the album's new artwork.
     */
    private String coverPath;
    /**
     * Name at load time; saveTags compares the trimmed field text with it to decide whether the
     * name changed.
     */
    private String originalTitle;

    private boolean restoredState;

    private Context context;


    /**
     * Builds the only intent shape onCreate accepts: an AlbumArt under the "album" extra key.
     */
    public static Intent newIntent(Context context, AlbumArt album) {
        Intent intent = new Intent(context, AlbumEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("album", album);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public int b() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("dark_theme", false) ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources use the language stored in AppPreferences.
        super.attachBaseContext(LocaleUtils.applyLocale(newBase, AppPreferences.getInstance(newBase).getLanguage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Any missing intent, missing extras or extra that is not an AlbumArt closes the screen
        // before a layout is set.
        if (intent == null) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            finish();
            return;
        }

        Serializable albumObj = bundle.getSerializable("album");

        if (albumObj == null || !(albumObj instanceof AlbumArt)) {
            finish();
            return;
        }

        // Only present after a recreation; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) { //Configuration changes, etc
            restoredState = true;
            coverChanged = savedInstanceState.getBoolean("CoverChanged", false);
            tagChanged = savedInstanceState.getBoolean("TagChanged", false);
            captureUri = savedInstanceState.getParcelable("CaptureUri");
            coverPath = savedInstanceState.getString("CoverPath");
        }

        album = (AlbumArt) albumObj;

        setContentView(R.layout.album_tag_editor);


        if (ThemeHelper.isLightTheme(this)) {
            obrelia.mp3player.utils.ViewUtils.applyStatusBarStyle(this);
        }

        // Binding must come before applyThemeColors and setupToolbar, because both use the bound
        // views.
        unbinder = ButterKnife.bind(this);
        context = this;
        applyThemeColors();
        setupToolbar();

        // Runs last so the restored crop state decides which image is loaded.
        loadAlbumArt();


    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CaptureUri", captureUri);
        outState.putString("CoverPath", coverPath);
        outState.putBoolean("CoverChanged", coverChanged);
        outState.putBoolean("TagChanged", tagChanged);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a running save from calling finish or touching views after destruction.
        disposables.dispose();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public String a() {

        return obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
    }

    /**
     * Fills both image views and then the name field, preferring a crop made before a recreation
     * over the stored album art.
     */
    private void loadAlbumArt() {

        // A crop made before rotation has not been saved yet, so it is shown instead of the
        // database art.
        if (coverChanged && captureUri != null) {

            // Background view gets a blurred copy with a translucent black overlay (alpha 68 of
            // 255).
            Glide.with(context).load(captureUri).listener(new RequestListener<Uri, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Uri uri, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {

                    // On failure the default artwork is drawn blurred into the background instead;
                    // returning true tells Glide the failure is handled.
                    Glide.with(context).load(Integer.valueOf(R.drawable.ic_music_default_big)).transform(new BitmapTransformation[]{
                            new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.ColorFilterTransformation(context, Color.argb(68, 0, 0, 0))}).into(albumArtBackground);

                    return true;
                }

                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Uri uri, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                        boolean isFromMemoryCache, boolean isFirstResource) {
                    // Returning false lets Glide set the loaded image itself.
                    return false;
                }
            }).transform(new BitmapTransformation[]{
                    new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                    new com.zjs.glidetransform.ColorFilterTransformation(context, Color.argb(68, 0, 0, 0))}).into(albumArtBackground);

            // Foreground view shows the sharp image, with the default artwork both while loading
            // and on error.
            Glide.with(context).load(captureUri)
                    .placeholder(R.drawable.ic_music_default_big)
                    .error(R.drawable.ic_music_default_big)
                    .into(albumArt);
        } else {
            // Same two-view load, but from the album model, so the art comes through the app's
            // Glide album-art loader.
            Glide.with(context).load(album).listener(new RequestListener<AlbumArtModel, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onException(Exception e, AlbumArtModel albumArtModel, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                        boolean isFirstResource) {

                    Glide.with(context).load(Integer.valueOf(R.drawable.ic_music_default_big)).transform(new BitmapTransformation[]{
                            new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.ColorFilterTransformation(context, Color.argb(68, 0, 0, 0))}).into(albumArtBackground);

                    return true;
                }

                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, AlbumArtModel albumArtModel,
                        Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).transform(new BitmapTransformation[]{
                    new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                    new com.zjs.glidetransform.ColorFilterTransformation(context, Color.argb(68, 0, 0, 0))}).into(albumArtBackground);

            Glide.with(context).load(album)
                    .placeholder(R.drawable.ic_music_default_big)
                    .error(R.drawable.ic_music_default_big)
                    .into(albumArt);
        }

        populateFields();
    }

    private void populateFields() {

        // Only the name is editable here; it is also the baseline saveTags compares against.
        originalTitle = album.name;

        albumEditText.setText(originalTitle);
        // Puts the cursor after the last character.
        albumEditText.setSelection(albumEditText.getText().length());

        // The watcher is attached after setText, so filling the field does not itself count as a
        // modification.
        albumEditText.addTextChangedListener(new AlbumTextWatcher(albumEditText, textChangedCallback));

    }

    /**
     * Dark themes tint the field with an icon color; light themes tint its underline, switching
     * between two Config colors as focus moves.
     */
    private void applyThemeColors() {
        if (!ThemeHelper.isLightTheme(this)) {
            int themeColor = Config.p(this, a());
            int textColor = Config.n(this, a());
            titleView.setTextColor(themeColor);

            List<EditText> editTexts = new ArrayList<>();
            editTexts.add(albumEditText);


            int iconColor = ThemeHelper.resolveIconColor(Config.h(this, a()));

            // ButterKnife.apply runs the action on each view in the list, which here holds only
            // the name field.
            ButterKnife.apply(editTexts, (input, index) -> {
                com.afollestad.appthemeengine.util.TintHelper.setTintAuto(input, iconColor, false);
                input.setTextColor(textColor);
            });
        } else {
            int themeColor = Config.p(this, a());
            int textColor = Config.n(this, a());
            int highlightColor = Config.j(this, a());

            List<EditText> editTexts = new ArrayList<>();
            editTexts.add(albumEditText);

            // Shared listener keeps the underline tint in step with focus after the initial tint
            // below.
            View.OnFocusChangeListener focusChangeListener = (view, hasFocus) -> {
                if (hasFocus) {
                    view.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                } else {
                    view.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                }
            };

            ButterKnife.apply(editTexts, (input, index) -> {
                input.setTextColor(textColor);
                // The starting tint matches the current focus, since the listener only reacts to
                // later focus changes.
                if (!input.hasFocus()) {
                    input.getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                } else {
                    input.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                }
                input.setOnFocusChangeListener(focusChangeListener);
            });
        }
    }

    public void setupToolbar() {
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar is not null here because setSupportActionBar was just called with
        // the bound toolbar.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.edit_tags));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.song_edit_menu, menu);

        // Stored because its visibility is the screen's single "has unsaved changes" signal, read
        // by onBackPressed and saveTags.
        saveMenuItem = menu.findItem(R.id.menu_save);
        if (saveMenuItem != null) {
            saveMenuItem.getIcon().setColorFilter(getResources().getColor(R.color.alert_theme_yellow), PorterDuff.Mode.SRC_ATOP);

            // Re-shows the item when the menu is rebuilt after a recreation that happened with
            // changes pending.
            if (tagChanged || coverChanged) {
                saveMenuItem.setVisible(true);
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so unsaved changes still raise the discard dialog.
                this.onBackPressed();
                break;
            case R.id.menu_save:
                // Records an analytics event, then validates and saves.
                Analytics2.trackEvent(context, "歌曲信息修改", "Save");
                onSaveClicked();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    private void onSaveClicked() {

        String albumName = albumEditText.getText().toString().trim();

        // A name that is empty after trimming, for example "   ", is rejected with a toast and
        // nothing is saved.
        if (TextUtils.isEmpty(albumName)) {
            Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        saveTags();
    }


    @Override
    public void onBackPressed() {
        // A visible save item means a change is pending, so the user has to confirm discarding it.
        if (saveMenuItem.isVisible()) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showDiscardDialog() {

        try {
            // Confirming finishes without saving; cancelling only closes the dialog and records an
            // analytics event.
            new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                    .title(R.string.discard)
                    .content(R.string.tag_edit_discard_change)
                    .positiveText(R.string.button_ok)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog1, which) -> finish())
                    .onNegative((dialog1, which) -> {
                        Analytics2.trackEvent(context, "歌曲信息修改", "Discard");
                        dialog1.dismiss();
                    }).show();


        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    private void saveTags() {
        // The dialog cannot be cancelled, so the user waits until the result callback hides it.
        showProgress();

        // Decides what changed, writes it to the database, and always ends with success once the
        // save item was visible.
        Disposable disposable = Single.create((SingleOnSubscribe<Boolean>) e -> {
            if (saveMenuItem.isVisible()) {

                boolean hasNameChanged = false;
                boolean hasArtworkChanged = false;

                String songName = albumEditText.getText().toString().trim();

                // For example, "Blue" edited to "Blue " trims back to "Blue", so the name counts
                // as unchanged.
                if (originalTitle != null && songName != null && !originalTitle.equals(songName)) {
                    hasNameChanged = true;
                }

                // A coverPath counts as a new cover only once a crop has finished. coverPath is
                // set as soon as createArtworkUri picks a crop destination.
                if (coverChanged && coverPath != null) {
                    hasArtworkChanged = true;
                }

                // Nothing real changed, such as text typed and then restored, so it ends
                // successfully without database work.
                if (!hasNameChanged && !hasArtworkChanged) {
                    e.onSuccess(true);
                    return;
                }

                if (hasNameChanged || hasArtworkChanged) {
                    // Starts as the current id; renaming replaces it so the cover below is
                    // attached to the renamed album.
                    long newAlbumId = album.id;
                    if (hasNameChanged) {
                        Analytics2.trackEvent(context, "专辑信息修改", "修改信息项/Album");
                        // Builds the renamed album from the old id, the new name, and the old
                        // source and size, passing 0 for the last two arguments.
                        AlbumArt updatedAlbum = new AlbumArt(newAlbumId, songName, album.source, album.size, 0, 0);

                        // insertAlbum returns the id the renamed album is stored under, and the
                        // album's songs are then moved from the old id to it.
                        newAlbumId = MusicDatabase.getInstance().insertAlbum(updatedAlbum);

                        MusicDatabase.getInstance().updateSongsAlbum(album.id, newAlbumId, songName);
                    }

                    if (hasArtworkChanged) {
                        String newArtworkSource = coverPath;

                        // Stores the crop file path as the album's art; on success
                        // albumArtChangedSubject tells listeners to reload the art.
                        if (MusicDatabase.getInstance().setModifiedAlbumArt((int) newAlbumId, newArtworkSource)) {
                            Analytics2.trackEvent(context, "专辑信息修改", "修改封面/成功");
                            PlayerBroadcasts.albumArtChangedSubject.onNext(true);
                        } else {
                            Analytics2.trackEvent(context, "歌曲信息修改", "修改封面/失败");
                        }
                    }
                }

                e.onSuccess(true);

            }

        }).subscribeOn(Schedulers.newThread()) // Runs on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Happens on UI
                .subscribe(success -> { // The onNext result
                    // Toasts are shown only while resumed; the dialog is closed either way.
                    if (resumed) {
                        // Success closes the editor with a toast; failure keeps it open so the
                        // user can try again.
                        if (success) {
                            hideProgress();
                            Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            hideProgress();
                            Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // In the background only the dialog is dismissed, and a success still
                        // closes the screen.
                        hideProgress();
                        if (success) {
                            finish();
                        }
                    }
                }, e -> {
                    // An exception in the save also closes the editor, with an error toast only
                    // when resumed.
                    if (resumed) {
                        hideProgress();
                        Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        hideProgress();
                        finish();
                    }
                    ThrowableExtension.printStackTrace(e);
                });

        disposables.add(disposable);

    }


    /**
     * Creates the spinner dialog once and reuses it on later saves.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.saving_tags));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @OnClick(R.id.album_art)
    public void chooseAlbumArtwork() {
        pickArtwork();
    }


    /**
     * Tries an image picker first and falls back to a content chooser when no picker exists or
     * starting it throws.
     */
    private void pickArtwork() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                // 902 is the request code that onActivityResult sends to startCrop.
                startActivityForResult(intent, 902);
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
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Uses the same request code, so results from both pickers are handled the same way.
            startActivityForResult(Intent.createChooser(intent, null), 902);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results fall through without changes; only RESULT_OK and UCrop.RESULT_ERROR
        // are acted on.
        if (resultCode == Activity.RESULT_OK) {

            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            switch (requestCode) {
                case 902:
                    Uri imageUri = data.getData();
                    // A picker that returns no URI is ignored and nothing is cropped.
                    if (imageUri == null) {
                        return;
                    }
                    startCrop(imageUri);
                    break;

                // Cropping finished, show the new artwork
                case UCrop.REQUEST_CROP:
                    // captureUri is normally already set by startCrop; UCrop's output URI is used
                    // only when it was not, such as after a process restart.
                    if (captureUri != null) {

                        // Both branches mark the cover as changed and show the save item before
                        // showing the crop.
                        textChangedCallback.onModifiedChanged(true);
                        coverChanged = true;

                        showArtwork(captureUri);
                    } else {

                        captureUri = UCrop.getOutput(data);

                        textChangedCallback.onModifiedChanged(true);
                        coverChanged = true;

                        showArtwork(captureUri);
                    }
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                Log.e("SongTagEditorActivity", "handleCropError: ", cropError);
                Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.change_cover_failed,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }


    private void startCrop(Uri source) {
        // The crop target is created once and then reused, so repeated crops overwrite the same
        // file.
        if (captureUri == null) {
            captureUri = createArtworkUri();
        }
        // Crops to a square, scaled down to at most 640 by 640 pixels, and saves as JPEG.
        UCrop uCrop = UCrop.of(source, captureUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(640, 640);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        options.setShowCropFrame(true);
        uCrop.withOptions(options);
        uCrop.start(AlbumEditorActivity.this);
    }


    /**
     * Makes an empty file in a per-album cache folder, records its path in coverPath, and returns
     * its file URI.
     */
    private Uri createArtworkUri() {

        // For example, name "Foo" and source "Bar" give "Foo_Bar", and the folder is named after
        // that string's hashCode.
        String albumUid = album.name + "_" + album.source;

        File cacheDir = new File(ArtworkStorage.getArtworkCacheDir(this), albumUid.hashCode() + "/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        } else if (cacheDir.isDirectory()) {
            // Clearing the folder leaves only the newest crop file for this album.
            String[] children = cacheDir.list();
            for (String child : children) {
                new File(cacheDir, child).delete();
            }
        }

        // File name is the current time in milliseconds plus ".artwork", so each new target file
        // has a fresh name.
        File output = new File(cacheDir, System.currentTimeMillis() + ".artwork");
        if (!output.exists()) {
            try {
                output.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // Set even when the crop is later cancelled; saveTags uses it only once coverChanged is
        // also true.
        coverPath = output.getAbsolutePath();

        return Uri.fromFile(output);
    }

    private void showArtwork(Uri artworkUri) {
        // Memory and disk caching are skipped because a later crop rewrites the same URI, and a
        // cached copy would show the older image.
        Glide.with(context)
                .load(artworkUri)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .into(albumArt);

        Glide.with(context).load(artworkUri)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .transform(new BitmapTransformation[]{new com.zjs.glidetransform.BlurTransformation(context.getApplicationContext(), 25),
                        new com.zjs.glidetransform.ColorFilterTransformation(context, Color.argb(68, 0, 0, 0))}).into(albumArtBackground);
    }

    /**
     * Compares the trimmed field text with the text that was present when the watcher was
     * attached.
     */
    private static class AlbumTextWatcher implements TextWatcher {
        private String lastText;
        private ModifiedListener listener;

        public AlbumTextWatcher(EditText editText, ModifiedListener listener) {
            lastText = editText.getText().toString();

            Log.e("SongTagEditorActivity", "Origin text:" + lastText);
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
            String currentText = s.toString().trim();

            Log.e("SongTagEditorActivity", "New text:" + currentText);


            // Cleared text or text equal to the original reports false, for example "Blue" trimmed
            // from "Blue ".
            boolean isModified = !TextUtils.isEmpty(currentText) && !currentText.equals(lastText);

            listener.onModifiedChanged(isModified);
        }
    }

    /**
     * Only a true value sets tagChanged and shows the save item; false never hides it, so it stays
     * visible after the first change.
     */
    private ModifiedListener textChangedCallback = modified -> {

        if (saveMenuItem != null && modified) {

            tagChanged = true;

            saveMenuItem.setVisible(true);
        }
    };

    /**
     * Callback used by the text watcher and the crop result to report a pending change.
     */
    interface ModifiedListener {
        void onModifiedChanged(boolean isModified);
    }

}
