// Stand-in for the Glide 3 transformation library (com.zjs.glidetransform) the app was built
// with; no registry serves it. Center-crops the picture into a circle of the given diameter
// (the requested size when it is 0 or less).
package com.zjs.glidetransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleCropTransform extends BitmapTransformation {

    private final int size;

    public CircleCropTransform(Context context, int size) {
        super(context);
        this.size = size;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int diameter = size > 0 ? size : Math.min(outWidth, outHeight);
        if (diameter <= 0)
            diameter = Math.min(toTransform.getWidth(), toTransform.getHeight());
        Bitmap bitmap = pool.get(diameter, diameter, Bitmap.Config.ARGB_8888);
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        float scale = Math.max(diameter / (float) toTransform.getWidth(), diameter / (float) toTransform.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((diameter - toTransform.getWidth() * scale) / 2f,
                (diameter - toTransform.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        float r = diameter / 2f;
        new Canvas(bitmap).drawCircle(r, r, r, paint);
        return bitmap;
    }

    @Override
    public String getId() {
        return "com.zjs.glidetransform.CircleCropTransform(size=" + size + ")";
    }
}
