/*
 * Fills the four view fields of a HiddenDirectoryAdapter row holder (song count, name, image and
 * action text) from one row view by id, and each lookup requires a view of the stated type. unbind
 * drops the target before clearing the fields, so a holder can be unbound only once and a repeat
 * call throws IllegalStateException.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class HiddenDirectoryAdapter$ItemHolder_ViewBinding implements Unbinder {
  private HiddenDirectoryAdapter.ItemHolder target;

  public HiddenDirectoryAdapter$ItemHolder_ViewBinding(HiddenDirectoryAdapter.ItemHolder target,
                                                       View source) {
    this.target = target;

    target.songCount = Utils.findRequiredViewAsType(source, R.id.directory_song_count, "field 'songCount'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.directory_name, "field 'name'", TextView.class);
    target.directoryImage = Utils.findRequiredViewAsType(source, R.id.directoryImage, "field 'directoryImage'", ImageView.class);
    target.actionView = Utils.findRequiredViewAsType(source, R.id.action_view, "field 'actionView'", TextView.class);
  }

  @Override
  public void unbind() {
    HiddenDirectoryAdapter.ItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the reference first marks this binding as used, even though the fields are cleared
    // after it.
    this.target = null;

    target.songCount = null;
    target.name = null;
    target.directoryImage = null;
    target.actionView = null;
  }
}
