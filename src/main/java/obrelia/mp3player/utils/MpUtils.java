/*
 * Gathers static helpers used across the music player: SDK-level checks, string and duration
 * formatting, text contrast color, process and package queries, and file-name parsing. It also has
 * dialog helpers that rename or delete playlists, show song details and set a song as the
 * ringtone. These helpers build MaterialDialog instances and push database and MediaStore work
 * onto the RxJava io scheduler or a background executor. They then come back to the Android main
 * thread for toasts and view updates. No instance state is kept; the only shared mutable state is
 * the garbage-collection throttle timestamp held by GcThread.
 */
package obrelia.mp3player.utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.mp3player.fragments.ToastView;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.SongQuery;
import obrelia.mp3player.provider.FavoriteStore;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.provider.RecentStore;
import obrelia.s10.mp3player.repository.MediaRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MpUtils {

    /**
     * Each of these version checks compares the running SDK_INT with a platform constant, so the
     * result is fixed for the life of the process; setRingtone uses the Marshmallow check to
     * decide whether the write-settings permission must be asked for first.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * @param context
     * @param a       The first string
     * @param b       The second string
     * @return a + b in a localized fashion
     */
    public static final String formatTwoStrings(final Context context, final String a, final String b) {
        // Ordering and separators come from the combine_two_strings resource, so translations can
        // place the two values differently.
        return String.format(context.getResources().getString(R.string.combine_two_strings), a, b);
    }

    /**
     * @param context
     * @param id
     * @param number
     * @return The quanitity string aka title (number)
     */
    public static final String getQuantityText(final Context context, final int id, final int number) {
        // The number is passed twice: once to pick the plural form and once as the format
        // argument, so a resource such as "%d songs" shows the count itself.
        return context.getResources().getQuantityString(id, number, number);
    }

    /**
     * @param context
     * @param secs    The seconds to convert to the video player timestamp
     *                format
     * @return The seconds in minutes:seconds format
     */
    public static final String formatDuration(final Context context, final long secs) {
        // Worked example: secs = 3725 gives hours = 1, then seconds = 125, minutes = 2 and seconds
        // = 5; since hours is not 0 the long format gets (1, 62, 2, 3725, 5).
        long hours, minutes, seconds;
        //比如是两个小时,secs=7200.则hours=2
        hours = secs / 3600;
        //从0为起点在钟面上走了多少秒
        seconds = secs % 3600;
        minutes = seconds / 60;
        seconds = seconds % 60;
        final Resources r = context.getResources();
        // The short format is picked only when hours is 0. Both formats take the same five values
        // by position: hours, total minutes, minute of hour, total seconds, second of minute.
        return String.format(r.getString(hours == 0 ? R.string.durationformatshort : R.string.durationformatlong), hours, secs / 60,
                minutes, secs, seconds);
    }

    /**
     * Picks a text color that contrasts with the given background color.
     *
     * @param color 0xAARRGGBB based color
     * @return {@link Color#BLACK} for bright colors, {@link Color#WHITE} for dark ones
     */
    public static int contrastColor(int color) {
        // a is one minus the weighted luminance scaled to 0..1, so white gives a = 0 (black text)
        // and pure blue (0,0,255) gives a = 1 - 0.114 = 0.886 (white text); mid grey 128 gives
        // about 0.498 and still gets black text.
        final double a = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        int d = 0;
        // Counting the perceptive luminance - human eye favors green
        // color...
        if (a < 0.5)
            d = Color.BLACK; // bright colors - black font
        else
            d = Color.WHITE; // dark colors - white font
        return d;
    }

    public static void refreshAlbums(Context context) {
        // Delegates to RecentStore's singleton trim of its recent-albums list; nothing is returned
        // or reloaded here.
        RecentStore.getInstance().trimRecentAlbums(context);
    }

    public static void refreshArtists(Context context) {
        // Delegates to FavoriteStore's singleton trim of favorite artists.
        FavoriteStore.getInstance().trimFavoriteArtists(context);
    }

    public static void saveLastUpdateTime(Context context) {
        AppPreferences pf = AppPreferences.getInstance(context);
        // The cutoff is stored in whole seconds, not milliseconds, so readers of
        // setLastAddedCutoff must compare it against second-based timestamps.
        pf.setLastAddedCutoff(System.currentTimeMillis() / 1000);
    }

    public static void deleteSongs(Context mContext, long[] songIDS) {
        // Each id is only passed to MusicController.removeFromQueue; no media-store row or file is
        // touched here, and an empty array does nothing.
        for (int i = 0; i < songIDS.length; i++) {
            long songId = songIDS[i];
            MusicController.removeFromQueue(songId);
        }
    }


    /**
     * @param context  The {@link Context} to use.
     * @param filePath The path to the song to share.
     */

    public static void shareSong(Context context, String filePath) {
        Intent intent;
        try {
            File audioFile = new File(filePath);
            intent = new Intent(Intent.ACTION_SEND);
            Uri audioURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                audioURI = ShareProvider.getUriForFile(context, audioFile);
                intent.setType("audio/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                audioURI = Uri.fromFile(audioFile);
                intent.setType("audio/*");
            }
            // Any failure, such as a missing FileProvider mapping or no activity to handle the
            // chooser, is caught below and only printed, so callers get no signal that sharing did
            // not start.
            intent.putExtra(Intent.EXTRA_STREAM, audioURI);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Shows a toast displaying the number of tracks added to a playlist
     *
     * @param context context
     * @param size    number of tracks
     */

    public static void showTracksAddedToast(Context context, int size) {
        // The size feeds both the plural choice and the format argument, as in getQuantityText.
        ToastView.create(context, context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, size, size), Toast.LENGTH_SHORT).show2();
    }

    /**
     * The numeric value, not the ordinal, is what fromId matches, so the ints stay stable if
     * constants are reordered.
     */
    public static enum MediaCategory {
        NA(0),
        Artist(1),
        Album(2),
        Playlist(3),
        Genre(4);

        public final int value;

        MediaCategory(int value) {
            this.value = value;
        }

        /**
         * Linear search over the five constants: fromId(2) returns Album, while an unknown id such
         * as 7 throws IllegalArgumentException instead of returning null.
         */
        public static MediaCategory fromId(int id) {
            for (MediaCategory i : MediaCategory.values()) {
                if (i.value == id) {
                    return i;
                }
            }
            throw new IllegalArgumentException("Unrecognized id: " + id);
        }
    }

    public static void cancelTask(AsyncTask asyncTask) {
        // Null tasks and finished tasks are ignored; cancel(false) does not interrupt a running
        // doInBackground, it only marks the task cancelled so onPostExecute is replaced by
        // onCancelled.
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            //noinspection unchecked
            asyncTask.cancel(false);
        }
    }

    /**
     * Runs the garbage collector and records when it last ran.
     */
    static class GcThread extends Thread {
        /**
         * Written by the worker thread after System.gc() returns and read by requestGc; it starts
         * at 0, so the first request passes the throttle check.
         */
        static long lastGcTime;

        @Override
        public void run() {
            System.gc();
            lastGcTime = System.currentTimeMillis();
        }
    }

    public static void requestGc() {
        // Throttle: a new collection is skipped if the last one finished less than 1000 ms ago,
        // measured with wall-clock time.
        if (System.currentTimeMillis() < GcThread.lastGcTime + 1000) {
            return;
        }
        // The collection runs on its own thread so the caller does not block while System.gc()
        // runs.
        new GcThread().start();
    }

    public static int getStatusBarHeight(Context context) {
        // Fallback height is 24dp on API 23 and later and 25dp on earlier releases, converted to
        // pixels; it is used only when the system dimension cannot be found.
        int height = DensityUtils.dpToPx(context,
                (Build.VERSION.SDK_INT >= 23 ? 24.0F : 25.0F));
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is missing, so only a positive id is trusted
        // to override the fallback.
        if (resourceId > 0) {
            // 根据资源ID获取响应的尺寸值
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        // A null or empty process list, or a pid not found in the loop, both yield the empty
        // string rather than null.
        if (processInfoList == null || processInfoList.isEmpty())
            return "";
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processInfoList.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    public static String bundleToString(Bundle bundle) {
        // A null bundle yields the text "null" instead of throwing.
        if (bundle == null)
            return String.valueOf("null");
        StringBuilder sb = new StringBuilder();
        // Output form for a bundle holding a = 1 and b = x is "[a->1, b->x, ]": every entry, the
        // last included, is followed by ", ".
        sb.append("[");
        Iterator<String> keys = bundle.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            sb.append(key);
            sb.append("->");
            sb.append(bundle.get(key));
            sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

    public static int getVersionCode(Context context) {
        // Any failure from the package manager is swallowed and 0 is returned, so 0 doubles as the
        // "unknown" value.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static String getVersionName(Context context){
        // As with getVersionCode, any lookup failure leaves the empty string as the result.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * 从文件路径中解析出文件名
     *
     * @param filePath 文件路径
     * @return 文件名
     */
    public static String extractFileName(String filePath) {
        // Delegates with an empty default, so unparsable paths yield "".
        return extractFileName(filePath, "");
    }

    /**
     * 从文件路径中解析出文件名
     *
     * @param filePath 文件路径
     * @param def      无法解析时返回的默认值
     * @return 文件名
     */
    public static String extractFileName(String filePath, String def) {
        if(filePath == null) {
            return def;
        }
        // The name starts after whichever separator, '/' or ':', comes last; if neither occurs,
        // index is -1 and the default is returned, even for a bare name like "a.mp3".
        int index = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf(':'));
        String name = null;
        if (index >= 0) {
            index++;
            int lastIndex = filePath.lastIndexOf('?');
            if (lastIndex > index) {
                name = filePath.substring(index, lastIndex);
            } else {
                name = filePath.substring(index);
            }
        }
        if (TextUtils.isEmpty(name)) {
            return def;
        } else {
            return name;
        }
    }

    public static void showRenamePlaylistDialog(final Context context, final Playlist playlist) {
        // The input is prefilled with the current name; a blank or whitespace-only entry is
        // ignored without feedback, and the dialog's own behavior decides whether it closes.
        new MaterialDialog.Builder(context)
                .title(R.string.rename)
                .positiveText(R.string.rename)
                .negativeText(R.string.dialog_cancel)
                .onNegative((dialog, which) -> {
                    Analytics2.trackEvent(context,"Rename", "Playlist/Cancel");
                    dialog.dismiss();
                })
                .input(context.getString(R.string.playlist_edit_hint), playlist.name, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final String name = input.toString().trim();

                        if (TextUtils.isEmpty(name)) return;

                        // Only the first emission of all playlists is used, defaulting to an empty
                        // list, and every name is lower-cased on the io thread before the
                        // duplicate check on the main thread.
                        PlaylistDatabase.loadAllPlaylists().first(Collections.emptyList()).map(playlists -> {
                            final List<String> list = new ArrayList<>();
                            for (Playlist playlist : playlists) {
                                list.add(playlist.name.toLowerCase());
                            }
                            return list;
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(names -> {
                            // Existing names are lower-cased, so compare case-insensitively
                            if (names.contains(name.toLowerCase())) {
                                ToastView.create(context, context.getString(R.string.playlist_already_exist, name), Toast.LENGTH_LONG).show2();
                            } else {
                                // Only a name not already present, ignoring case, reaches the
                                // rename; errors while loading names show the rename-failed toast
                                // instead.
                                renamePlaylist(context, name, playlist);
                            }
                        }, e -> {
                            ThrowableExtension.printStackTrace(e);
                            Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .build()
                .show();
    }

    private static void renamePlaylist(Context context, String name, Playlist playlist) {
        Analytics2.trackEvent(context,"Rename", "Playlist/Save");
        // The rename runs on the io scheduler and its result is treated as an affected-row count:
        // more than 0 means success, and 0 or an exception both show the failure toast.
        io.reactivex.Single.fromCallable(() -> PlaylistDatabase.renamePlaylist(playlist, name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                            Analytics2.trackEvent(context,"Rename", "Playlist结果/" + (count > 0 ? "Success" : "Failed"));
                            Toast.makeText(context, count > 0 ? R.string.rename_success : R.string.rename_failed, Toast.LENGTH_SHORT).show();
                        },
                        e -> {
                            ThrowableExtension.printStackTrace(e);
                            Analytics2.trackEvent(context,"Rename", "Playlist结果/Failed");
                            Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show();
                        }
                );
    }

    public static MaterialDialog showSongInfoDialog(Context context, Song song) {
        // The layout holds one included row per field, each with key and value TextViews, so every
        // row is filled by finding the row and then its two children.
        View dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_song_info, null);
        View title = dialogView.findViewById(R.id.title);
        ((TextView) title.findViewById(R.id.key)).setText(R.string.song_title);
        ((TextView) title.findViewById(R.id.value)).setText(song.title);
        View album = dialogView.findViewById(R.id.album);
        ((TextView) album.findViewById(R.id.key)).setText(R.string.album_title);
        ((TextView) album.findViewById(R.id.value)).setText(song.albumName);
        View artist = dialogView.findViewById(R.id.artist);
        ((TextView) artist.findViewById(R.id.key)).setText(R.string.artist_title);
        ((TextView) artist.findViewById(R.id.value)).setText(song.artistName);
        View genre = dialogView.findViewById(R.id.genre);
        ((TextView) genre.findViewById(R.id.key)).setText(R.string.genre_title);
        TextView genreView = (TextView) genre.findViewById(R.id.value);
        // Genre lookup is asynchronous: the dialog is built at once with the genre value empty,
        // and the text is filled in on the main thread when the query finishes; on error it stays
        // blank and the error is logged.
        loadGenreName(context, song).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(namedItem -> {
                    genreView.setText(namedItem.name);
                }, e -> {
                    Logger.error("MPUtils", "Error getting genre", e);
                });

        View duration = dialogView.findViewById(R.id.duration);
        ((TextView) duration.findViewById(R.id.key)).setText(R.string.sort_order_entry_duration);
        ((TextView) duration.findViewById(R.id.value)).setText(FormatUtils.formatDuration(context, song.duration / 1000));
        View fileSize = dialogView.findViewById(R.id.file_size);
        ((TextView) fileSize.findViewById(R.id.key)).setText(R.string.song_info_file_size);
        ((TextView) fileSize.findViewById(R.id.value)).setText(formatFileSize(song));
        View path = dialogView.findViewById(R.id.path);
        ((TextView) path.findViewById(R.id.key)).setText(R.string.song_info_path);
        ((TextView) path.findViewById(R.id.value)).setText(TextUtils.isEmpty(song.path) ? "" : song.path);

        // The dialog is built but not shown, so the caller must call show(); the positive button
        // opens the tag editor for this song.
        return new MaterialDialog.Builder(context)
                .title(context.getString(R.string.details))
                .customView(dialogView, false)
                .positiveText(R.string.edit)
                .onPositive((dlg, which) -> NavigationHelper.openSongTagEditor(context, song))
                .negativeText(R.string.dialog_cancel)
                .build();
    }

    private static io.reactivex.Single<NamedItem> loadGenreName(Context context, Song song) {
        // The song id is cast to int for the genre query, so ids above Integer.MAX_VALUE would
        // wrap.
        return io.reactivex.Single.fromCallable(() -> MusicDatabase.getInstance().getGenreForSong((int) song.id));
    }

    private static String formatFileSize(Song song) {
        // An empty or null path yields an empty string; otherwise the size comes from File.length,
        // which is 0 for a file that does not exist.
        return !TextUtils.isEmpty(song.path) ? FileUtils2.formatFileSize(new File(song.path).length()) : "";
    }

    public static void confirmDeletePlaylist(Activity activity, Playlist playlist) {
        // Any exception while building or showing the dialog is printed and not rethrown.
        try {
            new MaterialDialog.Builder(activity)
                    .title(R.string.delete_playlist_title)
                    .content(activity.getString(R.string.delete_playlist_message, playlist.name))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> BackgroundExecutor.execute(() -> PlaylistDatabase.deletePlaylist(playlist)))
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void setRingtone(final FragmentActivity activity, final Song song) {
        // Convenience overload without analytics tracking.
        setRingtone(activity, song, false);
    }

    /**
     * @param activity
     * @param song
     * @param trackAnalytics 是否需要做数据统计
     */
    public static void setRingtone(final FragmentActivity activity,
                                   final Song song, final boolean trackAnalytics) {
        // On Marshmallow and later, changing the default ringtone requires the write-settings
        // permission; without it only an explanation dialog is shown and the method returns, so
        // the caller must invoke it again after the user grants access.
        if (isMarshmallowOrLater() && !Settings.System.canWrite(activity)) {
            if (trackAnalytics) {
                Analytics2.trackEvent(activity, "手机铃声设置/权限申请", "显示提示框");
            }
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(R.string.dialog_title_set_ringtone)
                    .content(R.string.dialog_message_set_ringtone)
                    .positiveText(R.string.button_ok)
                    .onPositive((dialog, which) -> {
                        if(trackAnalytics) {
                            Analytics2.trackEvent(activity, "手机铃声设置", "权限申请/去设置");
                        }
                        // First try the app-specific write-settings screen; if no activity handles
                        // it, fall back to the general settings screen, and if that fails too the
                        // error is only printed.
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            try {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            } catch (Exception ex) {
                                ThrowableExtension.printStackTrace(ex);
                            }
                        }
                    })
                    .negativeText(R.string.dialog_cancel)
                    .onNegative((dialog, which) -> {
                        if(trackAnalytics) {
                            Analytics2.trackEvent(activity, "手机铃声设置", "权限申请/拒绝");
                        }
                    });
            builder.show();
            return;
        }
        // All MediaStore work runs in this callable on the io scheduler; it yields true only when
        // the default ringtone was actually set.
        io.reactivex.Observable<String> ringtone = io.reactivex.Observable.fromCallable(() -> {
            boolean res = false;
            // The song is found by exact match of its file path in the _data column of external
            // audio; a song not in the media store leaves uri null and the result false.
            SongQuery query = new SongQuery.Builder().setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                    .setProjection(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE})
                    .setSelection("_data= ?").setSelectionArgs(new String[]{song.path}).build();
            ContentResolver resolver = activity.getContentResolver();
            Cursor cursor = MediaRepository.query(activity, query);
            Uri uri = null;
            if (cursor != null) {
                try {
                    // Only the first matching row is used to build the content URI, and that row
                    // is flagged as both ringtone and alarm.
                    if (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                        try {
                            // Set the flag in the database to mark this as a ringtone
                            ContentValues values = new ContentValues(2);
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                            values.put(MediaStore.Audio.Media.IS_ALARM, "1");
                            if (uri != null) {
                                resolver.update(uri, values, null, null);
                            }
                        } catch (UnsupportedOperationException ignored) {
                            Log.e("MPUtils", "couldn't set ringtone flag for song " + song.id);
                            return false;
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    cursor.close();
                }
            }

            // A second query checks that exactly one row matches the path; with zero or several
            // matches, or no uri from the first pass, the system ringtone is left unchanged.
            cursor = MediaRepository.query(activity, query);
            try {
                if (cursor != null && cursor.getCount() == 1) {
                    // Set the system setting to make this the current ringtone
                    cursor.moveToFirst();
                    if (uri != null) {
                        try {
                            // Throwable is caught because writing system settings can fail with a
                            // SecurityException or other errors; the failure only leaves res
                            // false.
                            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
                            res = true;
                        } catch (Throwable t) {
                            ThrowableExtension.printStackTrace(t);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return res;
        }).map(res -> {
            if(trackAnalytics) {
                Analytics2.trackEvent(activity, "手机铃声设置", "设置结果/" + (res ? "成功": "失败"));
            }
            // The boolean result becomes a localized success or failure message, which is shown as
            // a toast on the main thread; stream errors are only logged.
            return activity.getString(res ? R.string.ringtone_set : R.string.ringtone_set_failed);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        ringtone.subscribe(message -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(),
                e -> Logger.error("Util", "Error setting ringtone", e));
    }
}
