// Stand-in for the stack-blur helper library (com.beautycamera.stackblur) the app was built
// with; no registry serves it. Blurs in plain Java: a box blur run twice along each axis weighs
// the neighbours as a stack (a triangle), as a stack blur does.
package com.beautycamera.stackblur;

import android.graphics.Bitmap;

public class StackBlurManager {

    private final Bitmap image;

    public StackBlurManager(Bitmap image) {
        this.image = image;
    }

    /** Returns a new blurred copy of the image; the image itself is left as it is. */
    public Bitmap process(int radius) {
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1)
            return result;
        blur(result, radius);
        return result;
    }

    /** Blurs a mutable ARGB_8888 bitmap in place. */
    public static void blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] rows = new int[w * h];
        // Two passes of a radius-r box give each pixel a triangle of weights reaching 2r pixels
        // away, against r for a stack blur of radius r, so the same radius blurs wider here.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pix, rows, w, h, radius, 1, w);
            boxBlur(rows, pix, h, w, radius, w, 1);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
    }

    /**
     * Sets each pixel of every line (of length pixels, step apart; lines lineStep apart) to the
     * mean of itself and the radius pixels on either side, the edge pixels standing in past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int div = 2 * radius + 1;
        int[] sum = new int[4];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            java.util.Arrays.fill(sum, 0);
            for (int i = -radius; i <= radius; i++) {
                add(sum, in[start + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                add(sum, in[start + clamp(i + radius + 1, length) * step], 1);
                add(sum, in[start + clamp(i - radius, length) * step], -1);
            }
        }
    }

    /** Adds (sign 1) or takes away (sign -1) the pixel's alpha, red, green and blue. */
    private static void add(int[] sum, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            sum[c] += sign * ((pixel >>> (24 - 8 * c)) & 0xff);
        }
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }
}
