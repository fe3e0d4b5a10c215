/*
 * A BaseEffect built from three bubble drawables, passed to the base constructor in a fixed order.
 */
package obrelia.s10.mp3player.ads;

import android.content.Context;

import com.obrobex.funnyad.effects.BaseEffect;

import obrelia.mp3player.R;

public class BubbleEffect extends BaseEffect {
    private static final int[] bubbleDrawables = new int[] {
        R.drawable.bubble_1,
        R.drawable.bubble_2,
        R.drawable.bubble_3
    };
    public BubbleEffect(Context context) {
        super(context, bubbleDrawables);
    }
}
