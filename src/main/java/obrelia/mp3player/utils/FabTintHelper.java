/*
 * Sets a floating button's background tint from one colour. The ripple has 0x33 alpha (about 20%):
 * black-based when MpUtils.contrastColor returns black for that colour, white-based otherwise.
 */
package obrelia.mp3player.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;

/**
 * Colours the background of a floating action button; the ripple is dark or light, whichever
 * shows on that colour. The icon is left to the caller.
 */
public class FabTintHelper {

    public static void tint(FloatingActionButton fab, int color) {
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
        fab.setRippleColor(MpUtils.contrastColor(color) == Color.BLACK ? 0x33000000 : 0x33FFFFFF);
    }
}
