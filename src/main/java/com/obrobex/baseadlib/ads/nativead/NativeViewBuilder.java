/*
 * Inflates a native ad's view from layout ids stored in the unit's extras, optionally nests it in
 * a frame layout, and fills in the cover image when the layout has a place for it.
 */
package com.obrobex.baseadlib.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrobex.baseadlib.model.AdUnitConfig;

import obrelia.mp3player.R;

/**
 * Builds the view of a native ad from the layout named in the unit's extras: "layout_id" is the
 * ad item, "root_layout_id" an optional frame around it. The cover picture goes into
 * ad_cover_imageview. Without a layout the ad is its cover picture alone.
 */
public class NativeViewBuilder {

    public static View build(Context context, AdUnitConfig config, Bitmap cover) {
        // A value of 0 means the key is absent, since 0 is the default given to the Bundle here.
        int layoutId = config.getExtras().getInt("layout_id", 0);
        int rootLayoutId = config.getExtras().getInt("root_layout_id", 0);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        if (layoutId != 0) {
            view = inflater.inflate(layoutId, null, false);
            // A frame equal to the item layout is skipped, and a frame whose root is not a
            // ViewGroup is dropped, which leaves the item on its own.
            if (rootLayoutId != 0 && rootLayoutId != layoutId) {
                View root = inflater.inflate(rootLayoutId, null, false);
                if (root instanceof ViewGroup) {
                    ((ViewGroup) root).addView(view);
                    view = root;
                }
            }
            // The search starts from the outer view, so the image is found inside the item even
            // when the item is wrapped in a frame.
            ImageView coverView = view.findViewById(R.id.ad_cover_imageview);
            if (coverView != null && cover != null) {
                coverView.setImageBitmap(cover);
            }
        } else {
            ImageView coverView = new ImageView(context);
            coverView.setAdjustViewBounds(true);
            coverView.setImageBitmap(cover);
            view = coverView;
        }
        return view;
    }
}
