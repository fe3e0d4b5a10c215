/*
 * Binds the four views of a top-chart row holder to the views found by their layout ids, and
 * clears them again on unbind. The constructor fills each field by looking it up under the given
 * source view, checking that it exists and has the stated type.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class TopChartBinder$TopChartViewHolder_ViewBinding implements Unbinder {
    private TopChartBinder.TopChartViewHolder target;

    public TopChartBinder$TopChartViewHolder_ViewBinding(TopChartBinder.TopChartViewHolder target, View source) {
        this.target = target;

        target.icon = Utils.findRequiredViewAsType(source, R.id.chart_icon, "field 'icon'", ImageView.class);
        target.top1 = Utils.findRequiredViewAsType(source, R.id.chart_song_top1, "field 'top1'", TextView.class);
        target.top2 = Utils.findRequiredViewAsType(source, R.id.chart_song_top2, "field 'top2'", TextView.class);
        target.top3 = Utils.findRequiredViewAsType(source, R.id.chart_song_top3, "field 'top3'", TextView.class);
    }

    @Override
    public void unbind() {
        // The target is copied into a local and the field is nulled before the view fields are
        // cleared. This makes a second unbind call fail with IllegalStateException instead of
        // running twice.
        TopChartBinder.TopChartViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.icon = null;
        target.top1 = null;
        target.top2 = null;
        target.top3 = null;
    }
}
