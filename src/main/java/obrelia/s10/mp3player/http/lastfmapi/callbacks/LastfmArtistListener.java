/*
 * Callback pair for an artist lookup: one call delivers the loaded LastfmArtist, and the other
 * signals completion.
 */
package obrelia.s10.mp3player.http.lastfmapi.callbacks;

import obrelia.s10.mp3player.http.lastfmapi.models.LastfmArtist;

public interface LastfmArtistListener {
    void onArtistLoaded(LastfmArtist lastfmArtist);
    void onComplete();
}
