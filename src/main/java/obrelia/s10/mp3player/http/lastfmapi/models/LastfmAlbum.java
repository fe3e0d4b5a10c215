/*
 * Album model whose only field is the artwork list that AlbumInfo chooses from; Gson fills it from
 * the "image" key by field name.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

import java.util.List;

public class LastfmAlbum {

    public List<Artwork> image;

}
