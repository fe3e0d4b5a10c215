package obrelia.s10.mp3player.youtube.binders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.c_2;

import obrelia.mp3player.R;

/**
 * Sets the holder's five view fields by id from the row view. a() sets all of them back to null.
 */
public class PlaylistTrackerBinder$TrackerViewHolder_ViewBinding implements Unbinder {
  private PlaylistTrackerBinder.TrackerViewHolder holder;

  public PlaylistTrackerBinder$TrackerViewHolder_ViewBinding(
      PlaylistTrackerBinder.TrackerViewHolder holder, View view) {
    this.holder = holder;

    holder.trackerPreview = c_2.b(view, R.id.tracker_preview, "field 'trackerPreview'", ImageView.class);
    holder.trackTitle = c_2.b(view, R.id.tracker_title, "field 'trackTitle'", TextView.class);
    holder.trackerArtist = c_2.b(view, R.id.tracker_artist, "field 'trackerArtist'", TextView.class);
    holder.actionView = c_2.b(view, R.id.action_view, "field 'actionView'", ImageView.class);
    holder.visualizerContainer = c_2.b(view, R.id.visualizer_container, "field 'visualizerContainer'", FrameLayout.class);
  }

  @Override
  public void a() {
    PlaylistTrackerBinder.TrackerViewHolder holder = this.holder;
    // this.holder is cleared before the fields, so a second a() call finds null and throws.
    if (holder == null) throw new IllegalStateException("Bindings already cleared.");
    this.holder = null;

    holder.trackerPreview = null;
    holder.trackTitle = null;
    holder.trackerArtist = null;
    holder.actionView = null;
    holder.visualizerContainer = null;
  }
}
