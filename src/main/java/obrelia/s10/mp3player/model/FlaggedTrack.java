/*
 * Copies a Playlist into a checkable entry: id, name and count go to the super constructor, and
 * icon, order, type and cover song are copied after it. selected starts false, coverUrl and
 * firstSong null.
 */
package obrelia.s10.mp3player.model;

/**
 * A playlist in a selection list, with its check state and what its row shows as cover.
 */
public class FlaggedTrack extends Playlist {

    public boolean selected;
    public String coverUrl;
    public Song firstSong;

    public FlaggedTrack(Playlist playlist) {
        super(playlist.playlistId, playlist.name, playlist.songCount);
        icon = playlist.icon;
        order = playlist.order;
        type = playlist.type;
        coverSong = playlist.coverSong;
    }
}
