/*
 * Creates bubble items for an effect. Each createBubbles call returns a new array of eight
 * BubbleItem objects, all built from the same context, effect and container bounds.
 */
package obrelia.s10.mp3player.ads;

import android.content.Context;
import android.graphics.Rect;

import com.obrobex.funnyad.effects.BaseEffect;
import com.obrobex.funnyad.effects.factory.ItemFactory;
import com.obrobex.funnyad.effects.item.BubbleItem;
import com.obrobex.funnyad.effects.item.EffectItem;

public class BubbleItemFactory implements ItemFactory {
    private BaseEffect effect;
    private Context context;

    public BubbleItemFactory(Context context, BaseEffect effect) {
        this.effect = effect;
        this.context = context;
    }

    @Override
    public EffectItem[] createBubbles(Rect containerRect) {
        // The array length sets the count at eight per call, and each item is created
        // independently from the same inputs.
        EffectItem[] bubbles = new EffectItem[8];
        for (int i = 0; i < bubbles.length; i++) {
            bubbles[i] = BubbleItem.create(context, effect, containerRect);
        }
        return bubbles;
    }
}
