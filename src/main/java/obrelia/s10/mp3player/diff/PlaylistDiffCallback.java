/*
 * Compares two ArtistItem lists for DiffUtil, matching entries by itemId and then checking their
 * content with equals.
 */
package obrelia.s10.mp3player.diff;

import obrelia.s10.mp3player.model.ArtistItem;

import java.util.List;

public class PlaylistDiffCallback extends android.support.v7.util.DiffUtil.Callback {
    private List<ArtistItem> newPlaylists;
    private List<ArtistItem> oldPlaylists;

    /**
     * The second argument is read as the old list and the first as the new list. A null list on
     * either side counts as empty.
     */
    public PlaylistDiffCallback(List<ArtistItem> oldPlaylists, List<ArtistItem> playlists) {
        this.newPlaylists = playlists;
        this.oldPlaylists = oldPlaylists;
    }

    @Override
    public int getOldListSize() {
        return newPlaylists != null ? newPlaylists.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return oldPlaylists != null ? oldPlaylists.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // oldItemPosition indexes the second-argument list and newItemPosition indexes the
        // first-argument list.
        return newPlaylists.get(oldItemPosition).itemId == oldPlaylists.get(newItemPosition).itemId;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return newPlaylists.get(oldItemPosition).equals(oldPlaylists.get(newItemPosition));
    }
}
