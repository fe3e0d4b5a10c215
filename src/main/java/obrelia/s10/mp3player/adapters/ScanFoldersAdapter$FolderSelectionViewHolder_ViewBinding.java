/*
 * Binds the check icon and the name, path and song count texts of a folder selection row to views
 * found by id, throwing when a view is missing or of the wrong type. unbind nulls the four fields
 * and may run only once.
 */
package obrelia.s10.mp3player.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class ScanFoldersAdapter$FolderSelectionViewHolder_ViewBinding implements Unbinder {
  private ScanFoldersAdapter.FolderSelectionViewHolder target;

  public ScanFoldersAdapter$FolderSelectionViewHolder_ViewBinding(
      ScanFoldersAdapter.FolderSelectionViewHolder target, View source) {
    this.target = target;

    target.checkImageView = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'checkImageView'", ImageView.class);
    target.folderNameTextView = Utils.findRequiredViewAsType(source, R.id.folder_name, "field 'folderNameTextView'", TextView.class);
    target.folderPathTextView = Utils.findRequiredViewAsType(source, R.id.folder_path, "field 'folderPathTextView'", TextView.class);
    target.songsCount = Utils.findRequiredViewAsType(source, R.id.songs_count, "field 'songsCount'", TextView.class);
  }

  @Override
  public void unbind() {
    ScanFoldersAdapter.FolderSelectionViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target before nulling the fields makes any later unbind fail at the check
    // above.
    this.target = null;

    target.checkImageView = null;
    target.folderNameTextView = null;
    target.folderPathTextView = null;
    target.songsCount = null;
  }
}
