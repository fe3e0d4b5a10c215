/*
 * Builds YouTube thumbnail and mobile watch-page URLs from a video id, which is appended as is.
 * The thumbnail file is chosen by the display density.
 */
package obrelia.s10.mp3player.youtube.media;

import android.content.res.Resources;
import android.net.Uri;

import obrelia.mp3player.utils.AppContext;

public class ThumbnailUrls {
    // Picks the thumbnail size that fits the screen density
    private static String getThumbnailFileName() {
        Resources resources = AppContext.getInstance().getAppContext().getResources();
        float density = resources.getDisplayMetrics().density;
        String quality;
        String prefix;
        // Example: density 0.75 gives "default.jpg", 1.0 gives "mqdefault.jpg", 1.5 gives
        // "hqdefault.jpg", and 2.0 or more gives "sddefault.jpg".
        if(density <= 0.75) {
            prefix = "";
        } else if(density <= 1) {
            prefix = "mq";
        } else if(density <= 1.5) {
            prefix = "hq";
        } else {
            prefix = "sd";
        }

        quality = prefix + "default.jpg";

        return quality;
    }


    /**
     * Always uses the plain default file, whatever the screen density.
     */
    public static String getDefaultThumbnailUrl(String id) {
        return "https://i.ytimg.com/vi/"+id+"/default.jpg";
    }

    public static String getThumbnailUrl(String id) {
        return "https://i.ytimg.com/vi/"+id+"/" + getThumbnailFileName();
    }

    public static Uri getWatchUri(String id) {
        return Uri.parse("https://m.youtube.com/watch?v="+id);
    }
}
