/*
 * Connects ScanActivity's annotated fields and click handlers to the views of its layout. The
 * constructor looks up each required view by id, casts it to the field's type and stores it in the
 * activity, and wires the scan button and folder text to onScanClicked and showFolders. unbind
 * clears those fields and listeners, which is why ScanActivity checks for null views in callbacks
 * that may run after onDestroy.
 */
package obrelia.s10.mp3player.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ezy.ui.view.RoundButton;

import obrelia.mp3player.R;

public class ScanActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private ScanActivity target;

    /**
     * Kept only so unbind can remove the click listener set on this view.
     */
    private View scanButtonView;
    private View folderView;

    public ScanActivity_ViewBinding(final ScanActivity target, View source) {
        this.target = target;

        View view;
        target.scanBackground = Utils.findRequiredViewAsType(source, R.id.scan_background, "field 'scanBackground'", ImageView.class);
        target.scanRadarView = Utils.findRequiredViewAsType(source, R.id.scan_radar, "field 'scanRadarView'", ImageView.class);
        target.scanComplete = Utils.findRequiredViewAsType(source, R.id.scan_complete_imageview, "field 'scanComplete'", ImageView
                .class);
        // Found as a plain View first because it is both a field and a click source; the cast
        // follows.
        view = Utils.findRequiredView(source, R.id.scan_button, "field 'scanButton' and method 'onScanClicked'");
        target.scanButton = Utils.castView(view, R.id.scan_button, "field 'scanButton'", RoundButton.class);
        scanButtonView = view;
        // DebouncingOnClickListener drops rapid repeat taps, so a double tap does not call
        // onScanClicked twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onScanClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.textView, "field 'folderTextView' and method 'showFolders'");
        target.folderTextView = Utils.castView(view, R.id.textView, "field 'folderTextView'", TextView.class);
        folderView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showFolders(v);
            }
        });
        target.ignoreShortSongCheckbox = Utils.findRequiredViewAsType(source, R.id.ignore_short_song_checkbox, "field " +
                "'ignoreShortSongCheckbox'", CheckBox.class);
        target.ignoreShortFileCheckbox = Utils.findRequiredViewAsType(source, R.id.ignore_short_file_checkbox, "field " +
                "'ignoreShortFileCheckbox'", CheckBox.class);
        target.progressTextView = Utils.findRequiredViewAsType(source, R.id.scan_progress, "field 'progressTextView'", TextView.class);
        target.processingFileTextView = Utils.findRequiredViewAsType(source, R.id.scan_progress_textview, "field " +
                "'processingFileTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        ScanActivity target = this.target;
        // Calling unbind twice is treated as an error.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.scanBackground = null;
        target.scanRadarView = null;
        target.scanComplete = null;
        target.scanButton = null;
        target.folderTextView = null;
        target.ignoreShortSongCheckbox = null;
        target.ignoreShortFileCheckbox = null;
        target.progressTextView = null;
        target.processingFileTextView = null;

        scanButtonView.setOnClickListener(null);
        scanButtonView = null;
        folderView.setOnClickListener(null);
        folderView = null;
    }
}
