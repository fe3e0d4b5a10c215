/*
 * Registers AlbumArtLoader's factory with Glide, so any AlbumArtModel, such as a Song or an
 * AlbumArt, can be passed to Glide.load and is fetched as an InputStream.
 */
package obrelia.s10.mp3player.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Lets Glide load songs and albums ({@link AlbumArtModel}) as images. Declared in the manifest as
 * a "GlideModule" meta-data entry.
 */
public class AlbumArtGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(AlbumArtModel.class, InputStream.class, new AlbumArtLoader.Factory());
    }
}
