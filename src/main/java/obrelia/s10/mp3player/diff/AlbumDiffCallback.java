/*
 * Compares two album lists for DiffUtil, matching items by id and then checking their content with
 * equals.
 */
package obrelia.s10.mp3player.diff;

import obrelia.s10.mp3player.model.AlbumArt;

import java.util.List;

public class AlbumDiffCallback extends android.support.v7.util.DiffUtil.Callback {
    private List<AlbumArt> newAlbums;
    private List<AlbumArt> oldAlbums;

    /**
     * The second argument is the list DiffUtil treats as old. AlbumFragment passes the sorted
     * albums first and the previous list second, so the diff runs from previous to sorted.
     */
    public AlbumDiffCallback(List<AlbumArt> oldAlbums, List<AlbumArt> albums) {
        this.newAlbums = albums;
        this.oldAlbums = oldAlbums;
    }

    @Override
    public int getOldListSize() {
        // A null list counts as empty, so every item in the other list shows up as an insert or a
        // removal.
        return newAlbums != null ? newAlbums.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return oldAlbums != null ? oldAlbums.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return newAlbums.get(oldItemPosition).id == oldAlbums.get(newItemPosition).id;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return newAlbums.get(oldItemPosition).equals(oldAlbums.get(newItemPosition));
    }

}
