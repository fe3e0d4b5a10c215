// Stand-in for the Material icon library (net.steamcrafted:materialiconlib, not served here):
// builds a plain placeholder icon (a filled circle with a mark) in the colour and size asked.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class MaterialDrawableBuilder {

    /**
     * Only five values; the library's IconValue covers its whole icon set.
     */
    public enum IconValue {
        SHUFFLE, SKIP_NEXT, SKIP_PREVIOUS, PLAY, PAUSE
    }

    private final Context context;
    private IconValue icon = IconValue.SHUFFLE;
    private int color = 0xFF000000;
    private int sizePx;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
        this.sizePx = dpToPx(context, 24);
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public MaterialDrawableBuilder setSizeDp(int sizeDp) {
        this.sizePx = dpToPx(context, sizeDp);
        return this;
    }

    public Drawable build() {
        return new IconDrawable(icon, color, sizePx);
    }

    static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Placeholder icon: a ring with a small mark whose place depends on the icon. */
    static class IconDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final IconValue icon;
        private final int size;

        IconDrawable(IconValue icon, int color, int size) {
            this.icon = icon;
            this.size = size;
            paint.setColor(color);
        }

        /**
         * Draws a ring and a dot shifted by ordinal % 3, so PLAY sits left just like SHUFFLE. The
         * library instead paints the chosen icon's glyph.
         */
        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height();
            float cx = getBounds().left + w / 2f, cy = getBounds().top + h / 2f;
            float r = Math.min(w, h) / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, r / 6f));
            canvas.drawCircle(cx, cy, r * 0.8f, paint);
            paint.setStyle(Paint.Style.FILL);
            float dx = (icon.ordinal() % 3 - 1) * r * 0.3f;
            canvas.drawCircle(cx + dx, cy, r * 0.25f, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
