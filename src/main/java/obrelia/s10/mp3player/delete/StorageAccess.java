/*
 * Asks the user, through the system folder picker, for a document tree on a storage volume,
 * persists the granted URI, and later maps plain File paths onto DocumentFile nodes of that tree.
 * requestAccess starts the picker, the host activity must forward its result to onActivityResult,
 * and only after a grant do getTreeUri and findDocument have a tree to work with. Volume roots
 * come from the app's external files dirs, with a path-based fallback.
 */
package obrelia.s10.mp3player.delete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;

import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;

import java.io.File;

/**
 * Write access to removable storage (SD card) through a document tree the user picks. The granted
 * tree URI is kept by AppPreferences, so files on that volume can be deleted later without asking
 * again.
 */
public class StorageAccess {
    /**
     * The request code requestAccess starts the picker with; onActivityResult claims only results
     * carrying it.
     */
    public static final int REQUEST_CODE_OPEN_TREE = 4301;

    private final StorageCallback callback;

    public StorageAccess(StorageCallback callback) {
        this.callback = callback;
    }

    /**
     * Lets the user pick the root of the volume at volumePath; the answer comes back through
     * onActivityResult.
     */
    public void requestAccess(Activity activity, String volumePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // EXTRA_INITIAL_URI exists from Android O; before that, or without a volume path, the
            // picker opens at its default place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && volumePath != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildRootUri("com.android.externalstorage.documents", getVolumeId(volumePath)));
            }
            activity.startActivityForResult(intent, REQUEST_CODE_OPEN_TREE);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError();
        }
    }

    /**
     * True when the result answers requestAccess (then the callback is told), false otherwise.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_OPEN_TREE) return false;
        Uri treeUri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || treeUri == null) {
            if (callback != null) callback.onAccessDenied();
            return true;
        }
        try {
            Context context = AppContext.getInstance().getAppContext();
            // Taking the persistable grant keeps read and write access after the app restarts; the
            // URI is saved only after this succeeded, so a failed grant is never stored.
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            AppPreferences.getInstance(context).setDocumentTreeUri(treeUri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onError();
            return true;
        }
        if (callback != null) callback.onAccessGranted();
        return true;
    }

    /**
     * The root directory of the storage volume holding file (e.g. /storage/1234-ABCD), or null when
     * it cannot be told.
     */
    public static String getVolumePath(File file) {
        String path = file.getAbsolutePath();
        try {
            Context context = AppContext.getInstance().getAppContext();
            // Each app-specific dir is <volume root>/Android/data/<package>/files.
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir == null) continue;
                String dirPath = dir.getAbsolutePath();
                int index = dirPath.lastIndexOf("/Android/data");
                if (index <= 0) continue;
                String root = dirPath.substring(0, index);
                // Checking root + "/" keeps /storage/1234-ABCDE from counting as inside
                // /storage/1234-ABCD.
                if (path.equals(root) || path.startsWith(root + "/")) return root;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback: the first two path segments, as in /storage/1234-ABCD.
        String[] parts = path.split("/");
        // E.g. /storage/emulated/0/Music/a.mp3 gives /storage/emulated; a path with fewer than two
        // segments gives null.
        if (parts.length > 2) return "/" + parts[1] + "/" + parts[2];
        return null;
    }

    /**
     * The stored document tree URI, or null when access was never granted.
     */
    public static String getTreeUri() {
        return AppPreferences.getInstance(AppContext.getInstance().getAppContext()).getDocumentTreeUri();
    }

    /**
     * The document for file under the granted tree, or null when the tree does not hold it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static DocumentFile findDocument(Uri treeUri, File file) {
        String volumePath = getVolumePath(file);
        if (volumePath == null) return null;
        String filePath = file.getAbsolutePath();
        // The path inside the volume without its leading slash, e.g. Music/Rock/a.mp3; the volume
        // root itself gives an empty path.
        String relative = filePath.length() > volumePath.length() ? filePath.substring(volumePath.length() + 1) : "";

        // A tree document id is "<volume id>:<path inside the volume>".
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = treeId.indexOf(':');
        String treeVolume = colon < 0 ? treeId : treeId.substring(0, colon);
        String treePath = colon < 0 ? "" : treeId.substring(colon + 1);
        // The tree must sit on the file's own volume, compared by provider volume id.
        if (!treeVolume.equals(getVolumeId(volumePath))) return null;
        // A tree granted on a subfolder strips that prefix: tree id 1234-ABCD:Music turns
        // Music/Rock/a.mp3 into Rock/a.mp3, and a file outside Music gives null.
        if (!treePath.isEmpty()) {
            if (relative.equals(treePath)) {
                relative = "";
            } else if (relative.startsWith(treePath + "/")) {
                relative = relative.substring(treePath.length() + 1);
            } else {
                return null;
            }
        }

        DocumentFile document = DocumentFile.fromTreeUri(AppContext.getInstance().getAppContext(), treeUri);
        // An empty relative path means the file is the tree root itself.
        if (relative.isEmpty()) return document;
        // Walks one name per step with findFile; a missing name makes document null, which ends
        // the walk at the next step or is returned after the last one. Empty names from doubled
        // slashes are skipped.
        for (String name : relative.split("/")) {
            if (document == null) return null;
            if (name.isEmpty()) continue;
            document = document.findFile(name);
        }
        return document;
    }

    /**
     * The id the external storage documents provider gives a volume: "primary" for the built-in
     * storage, else the name of the volume directory (e.g. 1234-ABCD).
     */
    private static String getVolumeId(String volumePath) {
        File primary = Environment.getExternalStorageDirectory();
        // Only the exact primary storage root maps to primary; any other path uses its last
        // segment.
        if (primary != null && primary.getAbsolutePath().equals(volumePath)) return "primary";
        return new File(volumePath).getName();
    }

    public interface StorageCallback {
        void onAccessGranted();

        void onAccessDenied();

        void onError();
    }
}
