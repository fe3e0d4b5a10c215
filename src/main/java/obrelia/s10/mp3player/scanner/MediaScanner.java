package obrelia.s10.mp3player.scanner;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import obrelia.mp3player.utils.AudioFiles;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient{

    private final List<String> paths;
    private final ScanListener listener;
    private final List<String> mediaStorePaths;
    /**
     * Index of the next path to take from paths. It advances before the media scan completes and
     * drives getProgress and isFinished.
     */
    private int scanIndex;
    private int addedCount;
    /**
     * Paths that passed the filters, including ones already in mediaStorePaths that are not
     * scanned again.
     */
    private final List<String> scannedPaths;
    /**
     * release sets this to null, and every post checks for null, so callbacks stop once the
     * scanner is released.
     */
    private Handler handler;
    private MediaScannerConnection scannerConnection;
    private boolean ignoreSmallFiles, ignoreShortSongs;
    private Disposable pendingTask = null;
    private Scheduler scheduler;

    private MediaScanner(List<String> paths, List<String> mediaStorePaths, ScanListener listener){
        this.paths = paths;
        this.mediaStorePaths = mediaStorePaths;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // A single thread keeps the filter checks and handleScannedFile calls in order. release
        // shuts this scheduler down.
        scheduler = io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor());

        scannedPaths = new ArrayList<>();
    }

    public static MediaScanner start(List<String> paths, List<String> mediaStorePaths, boolean ignoreShortSongs, boolean ignoreSmallFiles, ScanListener listener) {
        MediaScanner scanner = new MediaScanner(paths, mediaStorePaths, listener);
        // The filter flags are set before connect, so the first scanNext triggered by
        // onMediaScannerConnected already sees them.
        scanner.ignoreShortSongs = ignoreShortSongs;
        scanner.ignoreSmallFiles = ignoreSmallFiles;
        scanner.scannerConnection = new MediaScannerConnection(AppContext.getInstance().getAppContext(), scanner);
        scanner.scannerConnection.connect();
        return scanner;
    }

    @Override
    public void onMediaScannerConnected() {
        scanNext();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // handleScannedFile runs on the background scheduler, and scanNext resumes on the main
        // thread. The error handler also calls scanNext, so one failing file does not stop the
        // chain.
        io.reactivex.Completable.fromAction(() -> {
            AudioFiles.handleScannedFile(AppContext.getInstance().getAppContext(), path);
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::scanNext, e -> {
                    ThrowableExtension.printStackTrace(e);
                    scanNext();
                });
    }

    private void scanNext() {
        // With an empty paths list this finishes as soon as the connection is made.
        if(scanIndex >= paths.size()) {
            finish();
            return;
        }
        final String path = paths.get(scanIndex);
        // With no filters active, no background check is needed, so this branch decides
        // synchronously.
        if(!ignoreShortSongs && !ignoreSmallFiles) {
            if(listener != null && handler != null) {
                handler.post(() -> {
                    listener.onFileScanned(path);
                });
            }
            scanIndex ++;

            addedCount ++;
            scannedPaths.add(path);
            //已经在数据库里面了
            if(mediaStorePaths.contains(path)) {
                Log.d("CustomMediaScanner", "Already exist in media store:" + path);
                if(handler != null) {
                    // The next path is posted to the main looper instead of being called directly,
                    // so a run of files already in the media store does not nest calls.
                    handler.post(this::scanNext);
                }
                return;
            }
            // Returns without advancing, so no further paths are processed if the connection has
            // dropped.
            if(!scannerConnection.isConnected()) return;
            Log.d("CustomMediaScanner", "Scanning file: " + path);
            scannerConnection.scanFile(path, null);
        }else{
            // Only the latest filter subscription is kept, so release can dispose a check that is
            // still running.
            pendingTask = Single.fromCallable(() -> {
                if (ignoreSmallFiles) {
                    File f = new File(path);
                    // The limit is 51200 bytes. A 40000-byte file is skipped and logged as 39kb,
                    // because integer division gives 40000/1024 = 39.
                    if (f.length() < 50 * 1024) {
                        Log.d("CustomMediaScanner", "ignore file size:" + f.length() / 1024 + "kb");
                        return false;
                    }
                }

                if (ignoreShortSongs) {
                    long duration = FileUtils2.getAudioDuration(path);
                    // A duration of 0 or less, such as an unknown length, keeps the file. A
                    // duration of 45000 ms is skipped and logged as 45s, while 60000 ms is kept.
                    if (duration > 0 && duration < 1 * 60 * 1000) {
                        Log.d("CustomMediaScanner", "ignore song size:" + duration / 1000 + "s");
                        return false;
                    }
                }
                return true;
            }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(shouldScan -> {
                // Skipped files also advance the index and reach onFileScanned, so progress counts
                // every path, not only accepted ones.
                scanIndex ++;
                if(listener != null && handler != null) {
                    handler.post(() -> {
                        listener.onFileScanned(path);
                    });
                }
                if(!shouldScan) {
                    scanNext();
                    return;
                }

                addedCount ++;
                scannedPaths.add(path);
                //已经在数据库里面了
                if(mediaStorePaths.contains(path)) {
                    Log.d("CustomMediaScanner", "Already exist in media store:" + path);
                    scanNext();
                    return;
                }
                if(!scannerConnection.isConnected()) return;
                Log.d("CustomMediaScanner", "Scanning file: " + path);
                try {
                    scannerConnection.scanFile(path, null);
                }catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                    scanNext();
                }
            }, ThrowableExtension::printStackTrace);
        }
    }

    public float getProgress() {
        // For example, 3 of 12 paths gives 0.25. An empty list divides 0f by 0f and yields NaN.
        return (float) scanIndex * 1f / (float) paths.size();
    }

    /**
     * Returns the live list that the scan keeps appending to, not a snapshot.
     */
    public List<String> getScannedPaths() {
        return scannedPaths;
    }

    public boolean isFinished(){
        return scanIndex >= paths.size();
    }

    private void finish() {
        scannerConnection.disconnect();
        if(handler != null) {
            handler.post(() -> {
                if(listener != null) listener.onFinished();
                AppContext.getInstance().getAppContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
                release();
            });
        }
    }

    /**
     * release runs first and nulls the handler, so pending onFileScanned and scanNext posts are
     * dropped and a later finish posts nothing.
     */
    public void stop() {
        release();
        scannerConnection.disconnect();
    }

    private void release() {
        if(handler != null) {
            // The null token removes every pending runnable on this handler, including queued
            // onFileScanned callbacks.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(pendingTask != null) {
            pendingTask.dispose();
        }
        scheduler.shutdown();
    }

    /**
     * Both callbacks arrive on the main thread. onFileScanned fires once per path, whether it was
     * skipped or not, and onFinished fires once after the last path.
     */
    public interface ScanListener {
        void onFileScanned(String path);
        void onFinished();
    }
}
