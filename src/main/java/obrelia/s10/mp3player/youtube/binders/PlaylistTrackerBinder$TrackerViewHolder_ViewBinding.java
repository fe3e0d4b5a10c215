/*
 * Links the five view fields of PlaylistTrackerBinder.TrackerViewHolder to their children in a
 * track row and releases them later. The constructor looks each one up by id and casts it to the
 * field's type. unbind nulls all five so the holder no longer references the row's views.
 */
package obrelia.s10.mp3player.youtube.binders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class PlaylistTrackerBinder$TrackerViewHolder_ViewBinding implements Unbinder {
  private PlaylistTrackerBinder.TrackerViewHolder holder;

  public PlaylistTrackerBinder$TrackerViewHolder_ViewBinding(
      PlaylistTrackerBinder.TrackerViewHolder holder, View view) {
    this.holder = holder;

    // Each lookup fails at construction if the row layout lacks the id or the view has another
    // type, so layout ids and field types must stay in step.
    holder.trackerPreview = Utils.findRequiredViewAsType(view, R.id.tracker_preview, "field 'trackerPreview'", ImageView.class);
    holder.trackTitle = Utils.findRequiredViewAsType(view, R.id.tracker_title, "field 'trackTitle'", TextView.class);
    holder.trackerArtist = Utils.findRequiredViewAsType(view, R.id.tracker_artist, "field 'trackerArtist'", TextView.class);
    holder.actionView = Utils.findRequiredViewAsType(view, R.id.action_view, "field 'actionView'", ImageView.class);
    holder.visualizerContainer = Utils.findRequiredViewAsType(view, R.id.visualizer_container, "field 'visualizerContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    PlaylistTrackerBinder.TrackerViewHolder holder = this.holder;
    // A second unbind fails here because the first one already cleared the holder reference.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.trackerPreview = null;
    holder.trackTitle = null;
    holder.trackerArtist = null;
    holder.actionView = null;
    holder.visualizerContainer = null;
  }
}
