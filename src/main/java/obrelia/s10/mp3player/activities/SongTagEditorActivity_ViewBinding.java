/*
 * Binds the tag editor screen's views into a SongTagEditorActivity and routes album art clicks to
 * it; unbind() reverses every step. The constructor finds each required view in the source
 * hierarchy, casts it to the field's type and assigns it straight to the activity's fields. The
 * album art view is also kept here, so that unbind() can later remove the click listener it
 * received. unbind() may run only once: a second call throws, because the target reference is
 * cleared the first time.
 */
package obrelia.s10.mp3player.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class SongTagEditorActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind(); unbind() uses null here to detect a
   * repeated call.
   */
  private SongTagEditorActivity target;

  /**
   * The album art view is kept separately, so its click listener can be removed even after the
   * activity's own albumArt field is nulled.
   */
  private View albumArtView;

  public SongTagEditorActivity_ViewBinding(final SongTagEditorActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.artistEditText = Utils.findRequiredViewAsType(source, R.id.new_artist_name, "field 'artistEditText'", EditText.class);
    target.albumEditText = Utils.findRequiredViewAsType(source, R.id.new_album_name, "field 'albumEditText'", EditText.class);
    target.titleEditText = Utils.findRequiredViewAsType(source, R.id.new_track_name, "field 'titleEditText'", EditText.class);
    target.genreEditText = Utils.findRequiredViewAsType(source, R.id.new_genre_name, "field 'genreEditText'", EditText.class);
    // The view is looked up once and used twice, as the albumArt field and as the click source. If
    // the id is missing from the layout, ButterKnife throws at once rather than leaving a null
    // field.
    view = Utils.findRequiredView(source, R.id.album_art, "field 'albumArt' and method 'chooseAlbumArtwork'");
    target.albumArt = Utils.castView(view, R.id.album_art, "field 'albumArt'", ImageView.class);
    albumArtView = view;
    // The debouncing listener drops repeated taps that arrive close together, so a double tap
    // opens the artwork chooser only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chooseAlbumArtwork();
      }
    });
    target.albumArtBackground = Utils.findRequiredViewAsType(source, R.id.album_art_blurred, "field 'albumArtBackground'", ImageView.class);
    // The list keeps this order: track, album, artist, then genre. All four ids are required, so
    // if any is missing the whole list fails.
    target.titleViews = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.track_title, "field 'titleViews'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.album_title, "field 'titleViews'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.artist_title, "field 'titleViews'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.genre_title, "field 'titleViews'", TextView.class));
  }

  @Override
  public void unbind() {
    SongTagEditorActivity target = this.target;
    // This guard must run before the target is cleared; without it, a second unbind would throw a
    // NullPointerException further down instead of a clear message.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.artistEditText = null;
    target.albumEditText = null;
    target.titleEditText = null;
    target.genreEditText = null;
    target.albumArt = null;
    target.albumArtBackground = null;
    target.titleViews = null;

    // The listener is detached because it captures the activity; leaving it would keep the
    // destroyed activity reachable from the view.
    albumArtView.setOnClickListener(null);
    albumArtView = null;
  }
}
