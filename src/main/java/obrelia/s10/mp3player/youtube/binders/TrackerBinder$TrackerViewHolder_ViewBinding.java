/*
 * Binds the six views of a track row holder to the views found by their layout ids, and clears
 * them on unbind. Each lookup under the source view checks that the view exists and has the stated
 * type, so a layout missing one of these ids fails when the holder is created.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class TrackerBinder$TrackerViewHolder_ViewBinding implements Unbinder {
    private TrackerBinder.TrackerViewHolder target;

    public TrackerBinder$TrackerViewHolder_ViewBinding(TrackerBinder.TrackerViewHolder target, View source) {
        this.target = target;

        target.trackOrder = Utils.findRequiredViewAsType(source, R.id.tracker_order, "field 'trackOrder'", TextView.class);
        target.trackerPreview = Utils.findRequiredViewAsType(source, R.id.tracker_preview, "field 'trackerPreview'", ImageView.class);
        target.trackTitle = Utils.findRequiredViewAsType(source, R.id.tracker_title, "field 'trackTitle'", TextView.class);
        target.trackerArtist = Utils.findRequiredViewAsType(source, R.id.tracker_artist, "field 'trackerArtist'", TextView.class);
        target.actionView = Utils.findRequiredViewAsType(source, R.id.action_view, "field 'actionView'", ImageView.class);
        target.visualizerContainer = Utils.findRequiredViewAsType(source, R.id.visualizer_container, "field 'visualizerContainer'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        // Nulling this.target before clearing the holder's fields makes a repeated unbind throw
        // IllegalStateException.
        TrackerBinder.TrackerViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // All six holder fields are reset, so the holder stops referencing its views after unbind.
        target.trackOrder = null;
        target.trackerPreview = null;
        target.trackTitle = null;
        target.trackerArtist = null;
        target.actionView = null;
        target.visualizerContainer = null;
    }
}
