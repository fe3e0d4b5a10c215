/*
 * Checks and requests two kinds of permission: external storage read and write through
 * PermissionRequester, and drawing over other apps through a system settings screen. Below API 23
 * both checks report true, because these permissions are not requested at runtime there. The
 * overlay request opens the app's overlay settings page and, if that fails, the app details page.
 * showOverlayPermissionDialog puts that request behind a confirmation dialog.
 */
package obrelia.mp3player.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.permission.PermissionCallback;
import obrelia.s10.mp3player.permission.PermissionRequester;

public class PermissionUtils {
    public static boolean hasStoragePermission(Context context) {
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= 23) {
            hasPermission = PermissionRequester.hasPermissions(context,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        return hasPermission;
    }

    /**
     * Unlike hasStoragePermission, this has no SDK check. Both storage permissions and the
     * callback are passed to PermissionRequester unchanged.
     */
    public static void requestStoragePermission(Activity activity, PermissionCallback callback) {
        PermissionRequester.request(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                callback);
    }

    public static boolean canDrawOverlays(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.canDrawOverlays(context);
        }
        return result;
    }

    /**
     * 请求悬浮窗权限设置
     */
    public static boolean requestOverlayPermission(Activity activity, int requestCode) {
        // A true result only means a settings screen was started, not that permission was granted.
        // The outcome comes later through onActivityResult with requestCode. Any exception from
        // the overlay screen sends the call to the app details page. Only
        // ActivityNotFoundException from that second attempt returns false; other exceptions there
        // reach the caller.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ex) {
                ThrowableExtension.printStackTrace(ex);
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog uses the custom dialog_permission layout, and its tip_text view is filled with
     * over_permission_tips formatted with the app name. Allow calls requestOverlayPermission with
     * request code 1, so the host activity must check for 1 in onActivityResult. A failure while
     * building or showing the dialog, such as a missing tip_text view, is printed and swallowed.
     */
    public static void showOverlayPermissionDialog(final Activity activity) {
        try {
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .customView(R.layout.dialog_permission, false)
                    .positiveText(R.string.allow)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog1, which) -> {
                        PermissionUtils.requestOverlayPermission(activity, 1);
                    }).build();
            TextView tipText = (TextView) dialog.findViewById(R.id.tip_text);
            tipText.setText(activity.getString(R.string.over_permission_tips, activity.getString(R.string.app_name)));
            dialog.show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

}
