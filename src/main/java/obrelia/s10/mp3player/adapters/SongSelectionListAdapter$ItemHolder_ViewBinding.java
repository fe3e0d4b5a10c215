/*
 * Binds the seven view fields of a SongSelectionListAdapter.ItemHolder to views found by id inside
 * its row view, and releases them on unbind. The constructor fills every field, and unbind nulls
 * them all again. Unbind may be called only once per binding.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class SongSelectionListAdapter$ItemHolder_ViewBinding implements Unbinder {
    private SongSelectionListAdapter.ItemHolder target;

    public SongSelectionListAdapter$ItemHolder_ViewBinding(SongSelectionListAdapter.ItemHolder target, View source) {
        this.target = target;

        // Each lookup uses the quoted field name in its failure message when the id is not found
        // or the view is not of the requested class.
        target.title = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'title'", TextView.class);
        target.artist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'artist'", TextView.class);
        target.albumArt = Utils.findRequiredViewAsType(source, R.id.albumArt, "field 'albumArt'", ImageView.class);
        target.bitRate = Utils.findRequiredViewAsType(source, R.id.iv_bitrate, "field 'bitRate'", ImageView.class);
        target.selection = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'selection'", ImageView.class);
        target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
        // The row container is held as a plain View, so no type check is made for it.
        target.songLayout = Utils.findRequiredView(source, R.id.song_layout, "field 'songLayout'");
    }

    @Override
    public void unbind() {
        SongSelectionListAdapter.ItemHolder target = this.target;
        // The first unbind cleared the target reference, so a second call throws instead of
        // silently doing nothing.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.title = null;
        target.artist = null;
        target.albumArt = null;
        target.bitRate = null;
        target.selection = null;
        target.headerLayout = null;
        target.songLayout = null;
    }
}
