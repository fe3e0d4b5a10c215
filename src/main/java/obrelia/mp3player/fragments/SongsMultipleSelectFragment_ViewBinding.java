/*
 * Connects a SongsMultipleSelectFragment to the views of its inflated layout. The constructor
 * looks up each view by id, fails if a required one is missing or has the wrong type, stores it in
 * the fragment's fields, and routes taps on the two action layouts to the fragment's click
 * handlers. unbind() reverses all of this and may run only once per binding.
 */
package obrelia.mp3player.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import butterknife.internal.DebouncingOnClickListener;

import obrelia.mp3player.R;

public class SongsMultipleSelectFragment_ViewBinding implements Unbinder {
  private SongsMultipleSelectFragment target;

  /**
   * Kept here because unbind nulls the fragment's fields but still has to detach the click
   * listeners from these views.
   */
  private View addToPlaylistLayout;

  private View deleteLayout;

  @UiThread
  public SongsMultipleSelectFragment_ViewBinding(final SongsMultipleSelectFragment target,
      View source) {
    this.target = target;

    View view;
    // The description string only feeds the exception message thrown when the id is missing or the
    // view has another type.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.bottomLayout = Utils.findRequiredView(source, R.id.bottom_layout, "field 'bottomLayout'");
    target.addToPlaylistImageView = Utils.findRequiredViewAsType(source, R.id.add_to_playlist_icon, "field 'addToPlaylistImageView'", ImageView.class);
    target.deleteImageView = Utils.findRequiredViewAsType(source, R.id.delete_icon, "field 'deleteImageView'", ImageView.class);
    target.addToPlaylistTitleTextView = Utils.findRequiredViewAsType(source, R.id.add_to_playlist_title, "field 'addToPlaylistTitleTextView'", TextView.class);
    target.deleteTitleTextView = Utils.findRequiredViewAsType(source, R.id.delete_title, "field 'deleteTitleTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_to_playlist_layout, "field 'addToPlaylistView' and method 'onAddToPlaylistClicked'");
    target.addToPlaylistView = view;
    addToPlaylistLayout = view;
    // The debouncing listener drops a repeat tap that arrives before the previous click has
    // settled, so a quick double tap starts only one lookup.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddToPlaylistClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_layout, "field 'deleteView' and method 'onDeleteClicked'");
    target.deleteView = view;
    deleteLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClicked();
      }
    });
    target.separateLine = Utils.findRequiredView(source, R.id.seporator_line, "field 'separateLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SongsMultipleSelectFragment target = this.target;
    // A second call throws, because target has already been set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.bottomLayout = null;
    target.addToPlaylistImageView = null;
    target.deleteImageView = null;
    target.addToPlaylistTitleTextView = null;
    target.deleteTitleTextView = null;
    target.addToPlaylistView = null;
    target.deleteView = null;
    target.separateLine = null;

    // Removing the listeners drops the anonymous classes that hold a reference to the fragment.
    addToPlaylistLayout.setOnClickListener(null);
    addToPlaylistLayout = null;
    deleteLayout.setOnClickListener(null);
    deleteLayout = null;
  }
}
