/*
 * Binds an AlbumEditorActivity's view fields to views found under a source view, and wires the
 * album art click; unbind undoes both. The constructor looks up each required view by id and casts
 * it to the field's type, so a missing or mistyped view fails at bind time rather than later. The
 * album art view is kept so unbind can remove its click listener. unbind must be called at most
 * once per binding.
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

public class AlbumEditorActivity_ViewBinding implements Unbinder {
    private AlbumEditorActivity target;
    /**
     * Kept only so unbind can clear the click listener that was set on it.
     */
    private View albumArtView;

    public AlbumEditorActivity_ViewBinding(final AlbumEditorActivity target, final View source) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.albumEditText = Utils.findRequiredViewAsType(source, R.id.new_album_name, "field 'albumEditText'", EditText.class);
        // Looked up once and shared by the albumArt field and the click listener, so any lookup
        // error names both.
        View view = Utils.findRequiredView(source, R.id.album_art, "field 'albumArt' and method 'chooseAlbumArtwork'");
        target.albumArt = Utils.castView(view, R.id.album_art, "field 'albumArt'", ImageView.class);
        albumArtView = view;
        // The debouncing listener drops clicks that arrive in quick succession, so one tap runs
        // chooseAlbumArtwork once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View source) {
                target.chooseAlbumArtwork();
            }
        });
        target.albumArtBackground = Utils.findRequiredViewAsType(source, R.id.album_art_blurred, "field 'albumArtBackground'", ImageView.class);
        target.titleView = Utils.findRequiredViewAsType(source, R.id.album_title, "field 'titleView'", TextView.class);
    }

    @Override
    public void unbind() {
        AlbumEditorActivity target = this.target;
        // target is nulled right after this check, so a second unbind throws instead of clearing
        // the fields again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.albumEditText = null;
        target.albumArt = null;
        target.albumArtBackground = null;
        target.titleView = null;

        albumArtView.setOnClickListener(null);
        albumArtView = null;
    }
}
