/*
 * Builds blurred, tinted, rounded and scaled bitmaps for display. The blur paths first shrink the
 * image so its longer side is about 128 px, then stack-blur it, then optionally lay a color on
 * top. Each step makes a new bitmap, and the previous one is released through recycleBitmap.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.beautycamera.stackblur.StackBlurManager;

public class BitmapUtils {

    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    public static Drawable createBlurredDrawable(Bitmap bitmap, Context context, int size, int radius) {
        // The divisor brings the longer side to 128 px: 1024x512 gives 8, so the scaled copy is
        // 128x64. Images under 128 px get a factor below 1 and are enlarged instead.
        final float scaleFactor = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 128F;     //轻度模糊缩小比例


        final int width = (int) ((float) bitmap.getWidth() / scaleFactor);      //轻度模糊缩放后宽度
        final int height = (int) ((float) bitmap.getHeight() / scaleFactor);        //轻度模糊缩放后高度

        //先缩放，再模糊
        //对原图进行缩放
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width == 0 ? 1 : width, height == 0 ? 1 : height, true);        //一个像素点实际上也是一张图片

        StackBlurManager stackBlurManager = new StackBlurManager(inputBitmap);
        Bitmap lightBitmap = stackBlurManager.process(radius);
        BitmapUtils.recycleBitmap(inputBitmap);

        return new BitmapDrawable(context.getResources(), lightBitmap);
    }

    public static Drawable createBlurredRoundedDrawable(Bitmap bitmap, Context context, int size, int radius, int color) {
        final float scaleFactor = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 128F;     //轻度模糊缩小比例


        final int width = (int) ((float) bitmap.getWidth() / scaleFactor);      //轻度模糊缩放后宽度
        final int height = (int) ((float) bitmap.getHeight() / scaleFactor);        //轻度模糊缩放后高度

        //先缩放，再模糊
        //对原图进行缩放
        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width == 0 ? 1 : width, height == 0 ? 1 : height, true);       //一个像素点实际上也是一张图片

        //模糊处理
        Bitmap lightBitmap = BitmapUtils.blurBitmap(inputBitmap, radius);
        // The blurred result replaces the scaled copy only when it is non-null; otherwise the
        // unblurred scaled copy goes on to be tinted.
        if (lightBitmap != null) {
            BitmapUtils.recycleBitmap(inputBitmap);
            inputBitmap = lightBitmap;
        }

        lightBitmap = BitmapUtils.overlayColor(inputBitmap, color);
        // overlayColor draws into a new bitmap, so its input, whether the scaled copy or the
        // blurred result, is no longer needed.
        BitmapUtils.recycleBitmap(inputBitmap);

        return new BitmapDrawable(context.getResources(), lightBitmap);

    }

    /**
     * Fills a width x height rounded rectangle with the inner bitmap as a CLAMP shader. The image
     * is not scaled: it sits at its own size from the top-left, and its edge pixels are stretched
     * over any area it does not cover.
     */
    public static Bitmap createRoundRectBitmap(Bitmap inner, int width, int height, float radius) {
        Log.e("BitmapUtil", "RoundRectangleBitmap:(" + inner.getWidth() + "," + inner.getHeight() + ")");
        //创建空的画布
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //创建画笔
        Canvas canvas = new Canvas(bitmap);
        //创建笔刷
        Paint paint = new Paint();
        BitmapShader bitmapShader = new BitmapShader(inner, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);
        //设置抗锯齿
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return bitmap;
    }

    /**
     * 在图片上覆盖一层颜色
     */
    public static Bitmap overlayColor(Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.e("BitmapUtil", "RoundRectangleBitmap:(" + width + "," + height + ")");
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);

        return output;
    }

    /**
     * Scales up by the larger of the two ratios so both sides cover the target, then centers the
     * result and crops the overflow evenly. Example: 100x200 into 300x300 gives factors 3 and 1.5,
     * so factor 3 and a 300x600 image drawn at y = -150. When the factor is 1 or less, the bitmap
     * is drawn at its own size, centered, and never shrunk.
     */
    public static Bitmap scaleToFill(Bitmap bitmap, int targetWidth, int targetHeight) {
        float factorWidth = targetWidth * 1.0f / bitmap.getWidth();
        float factorHeight = targetHeight * 1.0f / bitmap.getHeight();
        float factor = Math.max(factorWidth, factorHeight);

        Bitmap result = bitmap;
        if (factor > 1) {
            result = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor),
                    (int) (bitmap.getHeight() * factor), false);
        }

        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(output);
        Paint pt = new Paint();
        pt.setAntiAlias(true);

        canvas.drawBitmap(result, (targetWidth - result.getWidth()) / 2, (targetHeight - result.getHeight()) / 2, pt);

        // Only the temporary enlarged copy is recycled; the caller's bitmap is not.
        if (result != bitmap) {
            recycleBitmap(result);
        }
        return output;
    }

    public static boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Ignores null and already-recycled bitmaps, so callers can pass any result without checking
     * it first.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap blurBitmap(Bitmap bitmap, int blurRadius) {
        StackBlurManager stackBlurManager = new StackBlurManager(bitmap);
        return stackBlurManager.process(blurRadius);
    }
}
