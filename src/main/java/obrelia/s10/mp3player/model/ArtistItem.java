/*
 * Models an artist entry for indexed lists and artwork lookups. It gets its section label from
 * IndexedItem and offers its name both as the sort key and as the title used by ArtistArtSource.
 * Equality covers id, name, position and rank.
 */
package obrelia.s10.mp3player.model;

import retrofit2.Call;

import obrelia.s10.mp3player.glide.artist.model.ArtistArtSource;
import obrelia.s10.mp3player.http.lastfmapi.models.ArtistInfo;

import java.io.Serializable;

public class ArtistItem extends IndexedItem implements Serializable, ArtistArtSource {
    public long itemId = -1;
    public final String name;
    public int position = -1;
    public int rank = -1;

    /**
     * Placeholder with an empty name and every numeric field at -1.
     */
    public ArtistItem() {
        name = "";
    }

    public ArtistItem(long _id, String artistName, int position, int rank) {
        itemId = _id;
        this.name = artistName;
        this.position = position;
        this.rank = rank;
    }

    @Override
    public String getSortName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArtistItem that = (ArtistItem) o;

        // Position and rank count too, so the same artist shown at two list positions is not
        // equal; hashCode mixes the same four fields.
        if (itemId != that.itemId) return false;
        if (rank != that.rank) return false;
        if (position != that.position) return false;
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + position;
        result = 31 * result + rank;
        return result;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public Call<? extends ArtistInfo> getArtistInfo() {
        return null;
    }
}
