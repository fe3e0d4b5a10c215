/*
 * Gson model for an album lookup reply. The "album" object maps into mAlbum, and getImageUrl picks
 * one URL from its artwork list by a fixed size preference.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumInfo {

    /**
     * Returns null when the album is missing or its image list is missing or empty.
     */
    public String getImageUrl() {
        if ((mAlbum == null) || (mAlbum.image == null) || (mAlbum.image.isEmpty()))
            return null;
        return getBestImageUrl(mAlbum.image);
    }

    public static String getBestImageUrl(List<Artwork> images) {
        // Earlier sizes win whatever the list order. With small and extralarge present, extralarge
        // is returned. The empty string matches artwork with a blank size, and null is returned if
        // nothing matches.
        String[] sizes = {"large", "medium", "mega", "extralarge", "", "small"};
        Artwork image;
        for (String size: sizes){
            image = findSize(images, size);
            if (image != null) return image.mUrl;
        }
        return null;
    }

    /**
     * Linear scan that returns the first artwork whose size equals the given one; each entry needs
     * a non-null mSize for equals.
     */
    private static Artwork findSize(List<Artwork> images, String size){
        int N = images.size();
        for (int i = 0; i < N; i++){
            Artwork image = images.get(i);
            if (image.mSize.equals(size)) return image;
        }
        return null;
    }

    private static final String ALBUM = "album";

    @SerializedName(ALBUM)
    public LastfmAlbum mAlbum;
}
