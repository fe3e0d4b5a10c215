package obrelia.mp3player.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The app's file provider: hands other apps content:// URIs for song files (sharing from N on).
 * Declared in the manifest under the authority "<package>.shareprovider" with the paths in
 * res/xml/share_provider_paths.xml.
 */
public class ShareProvider extends FileProvider {

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".shareprovider", file);
    }
}
