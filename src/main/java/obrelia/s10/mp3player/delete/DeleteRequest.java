/*
 * Pairs the activity that asked for a deletion with its songs; DeleteController uses the activity
 * to pick out its own requests.
 */
package obrelia.s10.mp3player.delete;

import android.app.Activity;

import obrelia.s10.mp3player.model.Song;

import java.util.List;

public class DeleteRequest {
    private Activity activity;
    private List<Song> songs;

    public DeleteRequest(Activity activity, List<Song> songs) {
        this.activity = activity;
        this.songs = songs;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<Song> getSongs() {
        return songs;
    }
}
