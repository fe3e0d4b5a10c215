// Stand-in for the app-theme-engine (com.afollestad.appthemeengine) variant this app was built
// with; no registry serves it. Tints views and drawables with one color.
package com.afollestad.appthemeengine.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public final class TintHelper {

    private TintHelper() {
    }

    /**
     * Tints a view by its kind: the thumb and bars of a seek bar or progress bar, the button of a
     * check box, the line of an edit text, the picture of an image view. With background true
     * (or for any other view) the background is tinted.
     */
    public static void setTintAuto(View view, int color, boolean background) {
        if (!background) {
            if (view instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) view;
                setProgressTint(seekBar, color);
                if (seekBar.getThumb() != null)
                    seekBar.setThumb(createTintedDrawable(seekBar.getThumb(), color));
                return;
            } else if (view instanceof ProgressBar) {
                setProgressTint((ProgressBar) view, color);
                return;
            } else if (view instanceof CompoundButton) {
                CompoundButtonCompat.setButtonTintList((CompoundButton) view, ColorStateList.valueOf(color));
                return;
            } else if (view instanceof EditText) {
                ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
                return;
            } else if (view instanceof ImageView) {
                setTint((ImageView) view, color);
                return;
            }
        }
        Drawable bg = view.getBackground();
        if (bg != null)
            ViewCompat.setBackground(view, createTintedDrawable(bg, color));
    }

    /** Tints the picture of an image view. */
    public static void setTint(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Tints a drawable in place. */
    public static void setTint(Drawable drawable, int color) {
        if (drawable != null)
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** A tinted copy of the drawable (null stays null). */
    public static Drawable createTintedDrawable(Drawable drawable, int color) {
        if (drawable == null)
            return null;
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    private static void setProgressTint(ProgressBar progressBar, int color) {
        ColorStateList list = ColorStateList.valueOf(color);
        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.setProgressTintList(list);
            progressBar.setSecondaryProgressTintList(list);
            progressBar.setIndeterminateTintList(list);
        } else {
            if (progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            if (progressBar.getProgressDrawable() != null)
                progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
