/*
 * Binds TopChartsFragment's recyclerView and toolbar from the given view, throwing if either id is
 * missing or has another type. unbind nulls both fields and throws if called a second time.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class TopChartsFragment_ViewBinding implements Unbinder {
  private TopChartsFragment target;

  @UiThread
  public TopChartsFragment_ViewBinding(TopChartsFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TopChartsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.toolbar = null;
  }
}
