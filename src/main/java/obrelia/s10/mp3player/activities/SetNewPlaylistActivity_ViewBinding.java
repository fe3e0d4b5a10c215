/*
 * Binds each view field of SetNewPlaylistActivity from its layout by id and clears those fields
 * again on unbind. The constructor uses Butter Knife's required-view helpers, which fail with the
 * quoted field name if a view is absent or has the wrong type; unbind nulls the same eight fields.
 */
package obrelia.s10.mp3player.activities;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.widgets.EditText;

public class SetNewPlaylistActivity_ViewBinding implements Unbinder {
    private SetNewPlaylistActivity target;

    public SetNewPlaylistActivity_ViewBinding(SetNewPlaylistActivity target, View source) {
        this.target = target;

        // The quoted field name only labels the error raised when the view cannot be found.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tb_toolbar, "field 'mToolbar'", Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.searchLayout = Utils.findRequiredView(source, R.id.search_layout, "field 'searchLayout'");
        target.searchHintLayout = Utils.findRequiredView(source, R.id.search_hint_layout, "field 'searchHintLayout'");
        target.searchRightIcon = Utils.findRequiredViewAsType(source, R.id.search_right_icon, "field 'searchRightIcon'", ImageView.class);
        target.searchEditText = Utils.findRequiredViewAsType(source, R.id.search_edit_text, "field 'searchEditText'", EditText.class);
        target.nothingFoundTextView = Utils.findRequiredViewAsType(source, R.id.nothing_found_view, "field 'nothingFoundTextView'", TextView.class);
        target.headerLayout = Utils.findRequiredViewAsType(source,R.id.header_layout,"field 'headerLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SetNewPlaylistActivity target = this.target;
        // A second unbind throws because target was set to null by the first; onDestroy calls it
        // once, before super.onDestroy.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.recyclerView = null;
        target.searchLayout = null;
        target.searchHintLayout = null;
        target.searchRightIcon = null;
        target.searchEditText = null;
        target.nothingFoundTextView = null;
        target.headerLayout =null;
    }
}
