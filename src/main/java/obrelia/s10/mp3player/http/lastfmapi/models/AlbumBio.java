/*
 * Model class that declares no fields, so Gson maps nothing into it.
 */
package obrelia.s10.mp3player.http.lastfmapi.models;

public class AlbumBio {
}
