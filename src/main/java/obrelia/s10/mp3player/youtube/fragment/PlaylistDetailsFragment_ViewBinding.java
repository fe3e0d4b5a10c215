/*
 * Binds each annotated view field of PlaylistDetailsFragment from the inflated layout and sets
 * them back to null on unbind. The constructor fails at once if a view id is missing or has the
 * wrong type, and unbind may run only once.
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

public class PlaylistDetailsFragment_ViewBinding implements Unbinder {
    private PlaylistDetailsFragment target;

    public PlaylistDetailsFragment_ViewBinding(PlaylistDetailsFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is absent or the view is not of the given
        // class; the field name text goes into that error message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.headerBackground = Utils.findRequiredViewAsType(source, R.id.top_chart_background, "field 'headerBackground'", ImageView.class);
        target.headerIcon = Utils.findRequiredViewAsType(source, R.id.top_chart_icon, "field 'headerIcon'", ImageView.class);
        target.playlistTitle = Utils.findRequiredViewAsType(source, R.id.chart_title, "field 'playlistTitle'", TextView.class);
        target.playlistDetail = Utils.findRequiredViewAsType(source, R.id.chart_details, "field 'playlistDetail'", TextView.class);
        target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
        // contentView is a plain View, so no type check is needed.
        target.contentView = Utils.findRequiredView(source, R.id.content, "field 'contentView'");
    }

    @Override
    public void unbind() {
        PlaylistDetailsFragment target = this.target;
        // A second unbind throws instead of passing quietly.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped before the fields are cleared, so this binding no longer holds
        // the fragment afterwards.
        this.target = null;

        target.toolbar = null;
        target.appBarLayout = null;
        target.recyclerView = null;
        target.headerBackground = null;
        target.headerIcon = null;
        target.playlistTitle = null;
        target.playlistDetail = null;
        target.headerLayout = null;
        target.contentView = null;
    }
}
