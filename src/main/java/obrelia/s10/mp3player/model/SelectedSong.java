/*
 * Copies a Song into a checkable list entry. The constructor passes the core fields up, then
 * copies dates, statistics, cover url and section one by one; marked starts false.
 */
package obrelia.s10.mp3player.model;

/**
 * A song in a selection list, with its check state.
 */
public class SelectedSong extends Song {

    public boolean marked;

    public SelectedSong(Song song) {
        super(song.id, song.albumId, song.artistId, song.title, song.artistName, song.albumName,
                song.duration, song.trackNumber, song.size, song.path);
        dateAdded = song.dateAdded;
        dateModified = song.dateModified;
        playCount = song.playCount;
        lastPlayed = song.lastPlayed;
        rating = song.rating;
        playOrder = song.playOrder;
        coverUrl = song.coverUrl;
        setSection(song.getSection());
    }
}
