/*
 * Gson target for the artist object; only the "image" array is read, into mArtwork, and the
 * answer's other members are ignored.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "artist" object of Last.fm's artist.getinfo answer. The artwork list comes in size order
 * small, medium, large, extralarge, mega.
 */
public class LastfmArtist {
    private static final String IMAGE = "image";

    @SerializedName(IMAGE)
    public List<Artwork> mArtwork;
}
