// Stand-in for the Glide palette helper (com.zjs.palette) the app was built with; no registry
// serves it. A Glide 3 RequestListener: when the picture of the request is ready it builds a
// Palette from it and hands it to the callback on the main thread.
package com.zjs.palette;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class PaletteBuilder implements RequestListener<String, GlideDrawable> {

    public interface Callback {
        void onPaletteLoaded(Palette palette);
    }

    private final String url;
    private Callback callback;

    private PaletteBuilder(String url) {
        this.url = url;
    }

    /** For a request that loads this url. */
    public static PaletteBuilder from(String url) {
        return new PaletteBuilder(url);
    }

    /** Sets the callback that receives the palette and returns the listener for the request. */
    public PaletteBuilder generate(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                   boolean isFromMemoryCache, boolean isFirstResource) {
        Bitmap bitmap = toBitmap(resource);
        if (bitmap != null && callback != null) {
            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    callback.onPaletteLoaded(palette);
                }
            });
        }
        return false;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof GlideBitmapDrawable)
            return ((GlideBitmapDrawable) drawable).getBitmap();
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        return null;
    }
}
