/*
 * Connects the playlist detail fragment's view fields to views in its inflated layout and later
 * disconnects them. The constructor looks up each id in source and assigns the view to the
 * matching field. findRequiredViewAsType fails, naming the quoted field, when a view is missing or
 * has another type.
 */
package obrelia.s10.mp3player.youtube.fragment;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class YoutubePlaylistDetailsFragment_ViewBinding implements Unbinder {
  private YoutubePlaylistDetailsFragment target;

  public YoutubePlaylistDetailsFragment_ViewBinding(YoutubePlaylistDetailsFragment target,
      View source) {
    this.target = target;

    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.headerBackground = Utils.findRequiredViewAsType(source, R.id.top_chart_background, "field 'headerBackground'", ImageView.class);
    target.headerIcon = Utils.findRequiredViewAsType(source, R.id.top_chart_icon, "field 'headerIcon'", ImageView.class);
    target.playlistTitle = Utils.findRequiredViewAsType(source, R.id.chart_title, "field 'playlistTitle'", TextView.class);
    target.playlistDetail = Utils.findRequiredViewAsType(source, R.id.chart_details, "field 'playlistDetail'", TextView.class);
    target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    YoutubePlaylistDetailsFragment target = this.target;
    // The target is nulled on the first unbind, so a second call throws instead of clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The same eight fields the constructor set are nulled here, so the fragment keeps no views
    // after the call.
    target.appBarLayout = null;
    target.toolbar = null;
    target.recyclerView = null;
    target.headerBackground = null;
    target.headerIcon = null;
    target.playlistTitle = null;
    target.playlistDetail = null;
    target.headerLayout = null;
  }
}
