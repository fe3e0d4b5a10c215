/*
 * Gson model for an artist lookup reply. The "artist" object maps into mArtist, and getImageUrl
 * selects one URL from its artwork by size preference.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArtistInfo {
    private static final String ARTIST = "artist";

    /**
     * Returns null when the artist is missing or its artwork list is missing or empty.
     */
    public String getImageUrl() {
        if ((mArtist == null) || (mArtist.mArtwork == null) || (mArtist.mArtwork.isEmpty()))
            return null;
        return getBestImageUrl(mArtist.mArtwork);
    }

    public static String getBestImageUrl(List<Artwork> images) {
        // Unlike AlbumInfo, medium comes first here and large only fourth: with both large and
        // medium present, medium's URL is returned.
        String[] sizes = {"medium", "mega", "extralarge", "large", "", "small"};
        Artwork image;
        for (String size : sizes) {
            image = findSize(images, size);
            if (image != null) return image.mUrl;
        }
        return null;
    }

    /**
     * The first match wins; an artwork with a null size makes equals throw.
     */
    private static Artwork findSize(List<Artwork> images, String size) {
        int N = images.size();
        for (int i = 0; i < N; i++) {
            Artwork image = images.get(i);
            if (image.mSize.equals(size)) return image;
        }
        return null;
    }

    @SerializedName(ARTIST)
    public LastfmArtist mArtist;
}
