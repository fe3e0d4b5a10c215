/*
 * Assigns ScanFoldersFragment's six bound view fields from the inflated layout and nulls them
 * again on unbind. No listeners are attached, so unbind only clears the fields, and a second call
 * throws IllegalStateException.
 */
package obrelia.mp3player.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ezy.ui.view.RoundButton;

import obrelia.mp3player.R;

public class ScanFoldersFragment_ViewBinding implements Unbinder {
  private ScanFoldersFragment target;

  public ScanFoldersFragment_ViewBinding(ScanFoldersFragment target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent or the view is not of the given class, and
    // the quoted text names the field in that error.
    target.folderRecyclerView = Utils.findRequiredViewAsType(source, R.id.folder_recycler_view, "field 'folderRecyclerView'", RecyclerView.class);
    target.okButton = Utils.findRequiredViewAsType(source, R.id.button_ok, "field 'okButton'", RoundButton.class);
    target.selectAllImageView = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'selectAllImageView'", ImageView.class);
    target.selectAllTitle = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'selectAllTitle'", TextView.class);
    target.selectAllView = Utils.findRequiredView(source, R.id.select_all, "field 'selectAllView'");
    target.waitingProgress = Utils.findRequiredViewAsType(source, R.id.waiting_progress, "field 'waitingProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ScanFoldersFragment oldTarget = target;
    // The target is set to null before the fields are cleared, so a repeated unbind is detected by
    // this check.
    if (oldTarget == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    oldTarget.folderRecyclerView = null;
    oldTarget.okButton = null;
    oldTarget.selectAllImageView = null;
    oldTarget.selectAllTitle = null;
    oldTarget.selectAllView = null;
    oldTarget.waitingProgress = null;
  }
}
