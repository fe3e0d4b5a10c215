package com.obrobex.funnyad.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Random;

/**
 * The pictures a particle effect draws, decoded once from the given drawable resources.
 */
public class BaseEffect {

    private final Bitmap[] bitmaps;
    private final Random random = new Random();

    public BaseEffect(Context context, int[] drawableIds) {
        bitmaps = new Bitmap[drawableIds.length];
        for (int i = 0; i < drawableIds.length; i++) {
            bitmaps[i] = BitmapFactory.decodeResource(context.getResources(), drawableIds[i]);
        }
    }

    /** One of the pictures, picked at random; null if none could be decoded. */
    public Bitmap getRandomBitmap() {
        if (bitmaps.length == 0) {
            return null;
        }
        return bitmaps[random.nextInt(bitmaps.length)];
    }
}
