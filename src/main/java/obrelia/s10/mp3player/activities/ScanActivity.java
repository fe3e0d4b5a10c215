/*
 * Scans the chosen folders for audio files, shows progress and then the number of songs found. On
 * creation it loads the playlist folder paths, minus any excluded ones, as the default folder
 * list. A scan lists the audio files in each folder off the main thread, together with the paths
 * MediaStore already knows, and passes both to MediaScanner. MediaScanner's listener updates the
 * progress text and, when done, starts a database recount that ends in the result screen.
 * scanFolders and initialScan are shared by the async folder load and the scan button, so a tap
 * that comes before the load finishes waits for it.
 */
package obrelia.s10.mp3player.activities;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Observable;
import io.reactivex.Single;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.annimon.stream.function.IndexedFunction;
import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.Config;

import ezy.ui.view.RoundButton;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistFragment;
import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.s10.mp3player.model.SongQuery;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.s10.mp3player.model.folder.MusicFolder;
import obrelia.mp3player.provider.ExcludeStore;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.repository.QueryHelper;
import obrelia.s10.mp3player.scanner.MediaScanner;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AudioFiles;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.MediaLibrarySync;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ScanActivity extends BaseThemedActivity implements com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer {

    @BindView(R.id.scan_background)
    ImageView scanBackground;
    @BindView(R.id.scan_radar) ImageView scanRadarView;
    @BindView(R.id.scan_complete_imageview) ImageView scanComplete;
    @BindView(R.id.scan_button) RoundButton scanButton;
    @BindView(R.id.textView) TextView folderTextView;
    @BindView(R.id.ignore_short_song_checkbox) CheckBox ignoreShortSongCheckbox;
    @BindView(R.id.ignore_short_file_checkbox) CheckBox ignoreShortFileCheckbox;
    @BindView(R.id.scan_progress) TextView progressTextView;
    @BindView(R.id.scan_progress_textview) TextView processingFileTextView;

    /**
     * Holds every Rx subscription made here so onDestroy and the exit dialog can cancel them
     * together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Folders to scan; filled either by the async default load or by the folder picker's result,
     * whichever arrives first.
     */
    private List<String> scanFolders = new ArrayList<>();
    private Unbinder unbinder;
    private Animation radarAnimation;
    /**
     * Stays true until the default folder list has loaded; startScan uses it with an empty
     * scanFolders to tell "not loaded yet" from "nothing to scan".
     */
    private boolean initialScan = true;
    /**
     * Null until a scan starts; onBackPressed and onDestroy check it before use.
     */
    private MediaScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage access the activity goes back to MainActivity and returns before
        // inflating or binding, so unbinder and scanner stay null for onDestroy.
        if (!PermissionUtils.hasStoragePermission(this)) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        setContentView(R.layout.activity_scan);
        if (ThemeHelper.isLightTheme(this)) {
            applySystemBars(this);
        }
        unbinder = ButterKnife.bind(this);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_library);

        folderTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The theme key picks the theme-engine values used below for the link text, checkbox text
        // and tints, and the scan button background.
        final String engine = obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
        int accentColor = Config.j(this, engine);
        folderTextView.setTextColor(accentColor);

        int primaryTextColor = Config.n(this, engine);
        ignoreShortFileCheckbox.setTextColor(primaryTextColor);
        ignoreShortSongCheckbox.setTextColor(primaryTextColor);
        processingFileTextView.setTextColor(primaryTextColor);

        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(ignoreShortFileCheckbox, accentColor, false);
        com.afollestad.appthemeengine.util.TintHelper.setTintAuto(ignoreShortSongCheckbox, accentColor, false);

        // Checkboxes start from the stored preferences; saveSettingsAndPrune writes any change
        // back only after a scan completes.
        ignoreShortSongCheckbox.setChecked(AppPreferences.getInstance(this).isIgnoreShortSong());
        ignoreShortFileCheckbox.setChecked(AppPreferences.getInstance(this).isIgnoreShortFile());
        scanButton.getBackground().setColorFilter(Config.j(this, engine), PorterDuff.Mode.SRC_IN);
        progressTextView.setTextColor(accentColor);
        // Starts the default folder load now so it is usually ready before the user taps Scan.
        loadNewSongPaths();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ThemeHelper.isLightTheme(this)) {
            ViewUtils.applyStatusBarStyle(this);
        }
        Analytics2.trackPageView(this, "Scan Music页面");
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        DataManager.getInstance().releasePlaylists();
        // Clears the shared pending-path list so a later scan screen does not prune with paths
        // left over from this one.
        PlayerBroadcasts.pendingPaths = null;
        if (scanner != null) {
            scanner.stop();
        }
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private void loadNewSongPaths() {
        // Pairs the playlist folders with the exclude list, keeping each folder whose path is not
        // excluded; e.g. folders A, B, C with B excluded give [A, C].
        disposables.add(Observable
                .zip(DataManager.getInstance().getPlaylists(), DataManager.getInstance().getExcludeList(),
                        (playlists, excludes) -> {
                            List<String> excludedPaths = Stream.of(excludes).mapIndexed((IndexedFunction<InclExclItem, String>)
                                    (i, item) -> item.path).toList();
                            List<String> result = new ArrayList<>();
                            for (MusicFolder playlist : playlists) {
                                if (!excludedPaths.contains(playlist.path)) {
                                    result.add(playlist.path);
                                }
                            }
                            return result;
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paths -> {
                    // A non-empty list means the folder picker already set the folders, and that
                    // choice wins over the default.
                    if (scanFolders.size() > 0) {
                        return;
                    }
                    scanFolders.addAll(paths);
                    initialScan = false;
                    // The processing text is visible only after startScan ran, so a tap made while
                    // loading is turned into a real scan here.
                    if (processingFileTextView.isShown()) {
                        scanFolderPaths(scanFolders);
                    }
                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                }));
    }

    @Override
    public int b() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)
                ? R.style.AppThemeDark
                : R.style.AppThemeLight;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a scan is still running, Back asks for confirmation instead of leaving at once.
        if (scanner != null && !scanner.isFinished()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this).title(R.string.exit_scan).positiveText(R.string.exit).negativeText(R.string.dialog_cancel)
                .onPositive((dialog, action) -> {
                    // Stops the scanner before finishing so it does not keep calling back into a
                    // closing activity.
                    scanner.stop();
                    disposables.dispose();
                    finish();
                }).show();
    }

    private void startRadarAnimation() {
        radarAnimation = AnimationUtils.loadAnimation(this, R.anim.scan_rotate);
        scanRadarView.startAnimation(radarAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (radarAnimation != null) {
            radarAnimation.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (radarAnimation != null) {
            radarAnimation.cancel();
        }
    }

    @OnClick(R.id.textView)
    public void showFolders(View view) {
        // Request code 1000 must match the check in onActivityResult.
        startActivityForResult(new Intent(this, ScanFoldersActivity.class), 1000);
    }

    @OnClick(R.id.scan_button)
    public void onScanClicked(View view) {
        Analytics2.trackEvent(this, "扫描", "点击扫描按钮");
        startScan(scanFolders);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // The picker's list replaces the current folders entirely; any other request or a
            // cancelled result leaves them as they were.
            ArrayList<String> folders = data.getStringArrayListExtra("ScanFolders");
            scanFolders.clear();
            scanFolders.addAll(folders);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startScan(List<String> folders) {
        // Switches the screen to scanning mode: the button is disabled so a second scan cannot
        // start, and the options give way to the progress views.
        startRadarAnimation();
        scanButton.setText(getString(R.string.scanning));
        scanButton.setEnabled(false);
        folderTextView.setVisibility(View.GONE);
        ignoreShortSongCheckbox.setVisibility(View.GONE);
        ignoreShortFileCheckbox.setVisibility(View.GONE);
        progressTextView.setVisibility(View.VISIBLE);
        processingFileTextView.setVisibility(View.VISIBLE);
        // Folders not loaded yet: show a placeholder and let loadNewSongPaths start the scan once
        // the list arrives.
        if (initialScan && scanFolders.isEmpty()) {
            processingFileTextView.setText(getString(R.string.scanning));
        } else {
            scanFolderPaths(folders);
        }
    }

    private void scanFolderPaths(List<String> folders) {
        // Duplicate folder paths are removed first so no folder is listed twice.
        disposables.add(collectAudioFiles(Stream.of(folders).distinct().toList())
                .subscribe(pair -> {
                    startScanner(pair);
                }, e -> ThrowableExtension.printStackTrace(e)));
    }

    private void startScanner(android.support.v4.util.Pair<List<String>, List<String>> pair) {
        // The checkbox states are read once here, so changing them during the scan has no effect
        // on it.
        scanner = MediaScanner.start(pair.first, pair.second, ignoreShortSongCheckbox.isChecked(),
                ignoreShortFileCheckbox.isChecked(), new MediaScanner.ScanListener() {
                    @Override
                    public void onFileScanned(String filePath) {
                        updateProgress(filePath);
                    }

                    @Override
                    public void onFinished() {
                        // Once the scanner finishes, the result is checked against the database
                        // before anything is shown.
                        verifyScanResult(scanner.getScannedPaths());
                    }
                });
    }

    private void verifyScanResult(List<String> scannedPaths) {
        Log.e("ScanActivity", "Double check scan result");
        // Runs on a new thread: syncs the media library, then counts scanned paths present in the
        // song database. E.g. 100 scanned with 98 found gives |98 - 100| = 2, under 3, so the
        // accuracy event is sent.
        disposables.add(Single.fromCallable(() -> {
            MediaLibrarySync.sync(this);
            List<String> songPaths = MusicDatabase.getInstance().getSongPaths();
            long result = Stream.of(scannedPaths).filter((com.annimon.stream.function.Predicate<String>) path -> Stream.of(songPaths)
                    .anyMatch((com.annimon.stream.function.Predicate<String>) other -> other.equals(path))).count();
            String message = "Scan check:" + scannedPaths.size() + "DB size:" + songPaths.size() + " result:" + result;
            Logger.getInstance(this).log(message);
            if (Math.abs(result - scannedPaths.size()) < 3) {
                Analytics2.trackEvent(this, "扫描", "扫描准确");
            }
            return result;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    showScanComplete(count);
                }, e -> {
                    // If the check fails, the scanner's own count is shown so the screen still
                    // reaches its finished state.
                    showScanComplete(scannedPaths.size());
                    ThrowableExtension.printStackTrace(e);
                }));
    }

    private void updateProgress(String filePath) {
        // Views are null once unbind has run in onDestroy, so a callback arriving later is
        // ignored.
        if (progressTextView == null) {
            return;
        }
        // Progress is a fraction turned into a whole percent by truncation, e.g. 0.457 becomes
        // 45%.
        int percent = (int) (scanner.getProgress() * 100);
        progressTextView.setText(percent + "%");
        processingFileTextView.setText(filePath);
    }

    private void showScanComplete(long count) {
        if (progressTextView == null) {
            return;
        }
        progressTextView.setVisibility(View.GONE);
        // radarAnimation is set by startScan, which runs before any scan can reach this point.
        radarAnimation.cancel();
        scanRadarView.clearAnimation();
        scanBackground.setVisibility(View.INVISIBLE);
        scanRadarView.setVisibility(View.GONE);
        scanComplete.setVisibility(View.VISIBLE);
        showResultCount(count);
        saveSettingsAndPrune();
        scanButton.setText(getString(R.string.done));
        scanButton.setEnabled(true);
        // Replaces the binding's scan listener, so the same button now closes the screen instead
        // of scanning again.
        scanButton.setOnClickListener(view -> finish());
        Analytics2.trackEvent(this, "扫描", "扫描完成");
    }

    // Pairs the audio files found directly in the folders with the paths already known to MediaStore
    private Single<android.support.v4.util.Pair<List<String>, List<String>>> collectAudioFiles(List<String> folders) {
        // Runs on the io scheduler. Only direct children are listed, not subfolders; hidden names,
        // excluded files and non-audio names are skipped.
        return Single.fromCallable(() -> {
            List<String> paths = new ArrayList<>();
            // Exclude entries that are not directories count as single excluded files.
            List<String> excludeFiles = Stream.of(ExcludeStore.getInstance().getItems(ScanActivity.this)).filter
                    ((com.annimon.stream.function.Predicate<InclExclItem>) p -> !new File(p.path).isDirectory())
                    .mapIndexed((IndexedFunction<InclExclItem, String>) (i, p) -> p.path).toList();
            for (String folder : folders) {
                File[] audioFiles = new File(folder).listFiles(file -> !file.isDirectory() && !file.getName()
                        .startsWith(".") && !Stream.of(excludeFiles).anyMatch((com.annimon.stream.function.Predicate<String>) p -> file.getAbsolutePath()
                        .equals(p)) && AudioFiles.isAudioFile(file.getName()));
                // listFiles gives null for a path that is not a readable directory; such folders
                // add nothing.
                if (audioFiles != null) {
                    for (File file : audioFiles) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
            SongQuery songQuery = new SongQuery.Builder()
                    .setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                    .setProjection(new String[]{MediaStore.Audio.Media.DATA})
                    .build();
            // The second list holds the DATA column, the file path, of every external audio row in
            // MediaStore.
            return android.support.v4.util.Pair.create(paths,
                    QueryHelper.queryList(ScanActivity.this, cursor -> cursor.getString(0), songQuery));
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void showResultCount(Long count) {
        String countText = count + "";
        String resultText = getString(R.string.scan_result, countText);
        int textCount = countText.length();
        // Finds where the number appears in the formatted text so only that part is enlarged and
        // coloured; e.g. count 42 gives "42", length 2, and a span from start to start + 2.
        int start = resultText.indexOf(countText);

        SpannableString spannableString = new SpannableString(resultText);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(2f);
        // Draws the count at twice the size of the surrounding text.
        spannableString.setSpan(sizeSpan, start, start + textCount, 0);

        final String engine = obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
        int accentColor = Config.j(this, engine);

        spannableString.setSpan(new ForegroundColorSpan(accentColor), start, start + textCount, 0);
        processingFileTextView.setText(spannableString);

        PlaylistFragment.sendPlaylistUpdate(this, -1);
    }

    private void saveSettingsAndPrune() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        // Each preference is written only when its checkbox differs from the stored value.
        if (ignoreShortFileCheckbox.isChecked() != prefs.isIgnoreShortFile()) {
            prefs.setIgnoreShortFile(ignoreShortFileCheckbox.isChecked());
        }
        if (ignoreShortSongCheckbox.isChecked() != prefs.isIgnoreShortSong()) {
            prefs.setIgnoreShortSong(ignoreShortSongCheckbox.isChecked());
        }
        // Publishes the filter pair with the short-file flag first and the short-song flag second.
        PlayerBroadcasts.scanFilterSubject.onNext(android.support.v4.util.Pair.create(ignoreShortFileCheckbox.isChecked(),
                ignoreShortSongCheckbox.isChecked()));
        // Runs the exclude-store pruning on the io scheduler; it does nothing if there is no app
        // context or no pending paths.
        io.reactivex.Completable.fromAction(() -> {
            Context context = AppContext.getInstance().getAppContext();
            if (context == null) {
                return;
            }
            List<String> pendingPaths = PlayerBroadcasts.pendingPaths;
            if (pendingPaths == null) {
                return;
            }
            List<InclExclItem> items = ExcludeStore.getInstance().getItems(context);
            List<String> currentExcludeFiles = Stream.of(items).mapIndexed((IndexedFunction<InclExclItem, String>) (i, p) -> p.path).toList();
            // Pending paths not yet excluded
            List<String> filesNotExcluded = Stream.of(pendingPaths).filter((com.annimon.stream.function.Predicate<String>) p -> !currentExcludeFiles
                    .contains(p)).toList();
            // Excluded folders not among the pending paths
            List<InclExclItem> excludedFoldersNotScanned = Stream.of(items).filter((com.annimon.stream.function.Predicate<InclExclItem>) p -> new File(p.path)
                    .isDirectory() && !pendingPaths.contains(p.path)).toList();
            // The store is written only when there is something to add or remove.
            if (filesNotExcluded.size() > 0 || excludedFoldersNotScanned.size() > 0) {
                ExcludeStore.getInstance().updateItems(context, filesNotExcluded, excludedFoldersNotScanned);
            }
            // Pending paths are cleared once handled so they are not applied twice.
            PlayerBroadcasts.pendingPaths = null;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
        }, e -> ThrowableExtension.printStackTrace(e));
    }
}
