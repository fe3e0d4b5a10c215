package com.obrobex.funnyad.effects;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

/**
 * Screen size and dp to pixel conversion.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Layout params for a FrameLayout child. Sizes are in dp; MATCH_PARENT and WRAP_CONTENT are
     * kept as they are.
     */
    public static FrameLayout.LayoutParams createLayoutParams(Context context, int width, int height) {
        return new FrameLayout.LayoutParams(width < 0 ? width : dpToPx(context, width),
                height < 0 ? height : dpToPx(context, height));
    }
}
