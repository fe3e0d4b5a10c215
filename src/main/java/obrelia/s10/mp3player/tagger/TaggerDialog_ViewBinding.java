/*
 * Binds the two tag input fields of a TaggerDialog from its view and clears them again on unbind.
 * A second unbind throws.
 */
package obrelia.s10.mp3player.tagger;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class TaggerDialog_ViewBinding implements Unbinder {
  private TaggerDialog target;

  public TaggerDialog_ViewBinding(TaggerDialog target, View source) {
    this.target = target;

    // Throws if the view is missing or has the wrong type, and the quoted field name is used in
    // the error message.
    target.artistEditText = Utils.findRequiredViewAsType(source, R.id.new_artist_name, "field 'artistEditText'", EditText.class);
    target.genreEditText = Utils.findRequiredViewAsType(source, R.id.new_genre_name, "field 'genreEditText'", EditText.class);
  }

  @Override
  public void unbind() {
    TaggerDialog target = this.target;
    // Clearing the target first means any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.artistEditText = null;
    target.genreEditText = null;
  }
}
