/*
 * Asks for runtime permissions and reports one yes-or-no answer per request. Its only state is a
 * single static pending callback. request stores the callback and opens the system dialog, and the
 * later result brought back through onRequestPermissionsResult takes that callback out and answers
 * it. Only one request can be pending at a time: a second request made before the answer replaces
 * the first callback.
 */
package obrelia.s10.mp3player.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks runtime permissions and asks for them. The activity that asked hands its
 * onRequestPermissionsResult to {@link #onRequestPermissionsResult}, which answers the callback.
 */
public class PermissionRequester {
    /**
     * Passed to requestPermissions, so any result carrying a different code is ignored.
     */
    public static final int REQUEST_CODE = 0x51;
    private static PermissionCallback pendingCallback;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array gives true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void request(Activity activity, String[] permissions, PermissionCallback callback) {
        // When everything is already granted, the callback is answered at once on the calling
        // thread and no dialog appears.
        if (hasPermissions(activity, permissions)) {
            callback.onPermissionResult(true);
            return;
        }
        // The callback is stored before the request goes out, so it is in place when the result
        // arrives.
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) return;
        PermissionCallback callback = pendingCallback;
        // The callback is cleared before it is called, so it can start a new request without that
        // request being dropped.
        pendingCallback = null;
        // An empty result array, as when the request is interrupted, counts as denied. Otherwise a
        // single denial makes the whole answer false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onPermissionResult(granted);
    }
}
