/*
 * Base for fragments whose collapsing toolbar scrim takes a color from a bitmap. applyPalette
 * builds a Palette asynchronously, takes the vibrant swatch or else the muted one, and passes its
 * RGB to applyToolbarColor. That stores the color, calls the onToolbarColorChanged hook, and sets
 * the scrim only when the host activity and collapsingToolbar exist. It also removes the ads item
 * from any options menu the subclass creates.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

import obrelia.mp3player.R;

/**
 * Fragment base with palette color
 *
 */
public abstract class ToolbarColorFragment extends Fragment {
    protected CollapsingToolbarLayout collapsingToolbar;
    /**
     * White until a palette color has been applied.
     */
    protected int toolbarColor = Color.WHITE;
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only takes effect in subclasses that call setHasOptionsMenu(true).
        menu.removeItem(R.id.action_ads);
    }

    protected void applyToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
        // The hook runs even when there is no collapsing toolbar or activity, so subclasses always
        // receive the new color.
        onToolbarColorChanged(toolbarColor);
        if (getActivity() != null && collapsingToolbar != null) {
            collapsingToolbar.setContentScrimColor(toolbarColor);
        }
    }


    /**
     * Empty by default; subclasses override it to recolor their own views.
     */
    protected void onToolbarColorChanged(int toolbarColor) {

    }


    protected void applyPalette(final Bitmap bm) {
        // Generation is asynchronous, so this try only covers building and starting it; the
        // listener runs later and its exceptions are not caught here.
        try {
            // Apply the first available swatch color of the generated palette
            new android.support.v7.graphics.Palette.Builder(bm)
                    .generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(android.support.v7.graphics.Palette bl) {
                            android.support.v7.graphics.Palette.Swatch vibrant = bl.getVibrantSwatch();
                            if (vibrant != null) {
                                applyToolbarColor(vibrant.getRgb());
                                return;
                            }
                            // If neither swatch exists, the toolbar color stays unchanged.
                            vibrant = bl.getMutedSwatch();
                            if (vibrant != null) {
                                applyToolbarColor(vibrant.getRgb());
                            }
                        }
                    });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


}
