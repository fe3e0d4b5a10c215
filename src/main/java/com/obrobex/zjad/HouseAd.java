/*
 * Serves the app's own promotions through the mediation interface. loadAd checks its arguments and
 * posts answer to the main looper; answer picks a promotion, builds its view and calls onAdLoaded
 * or onAdLoadFailed. findPromotion reads a JSON array from AdConfigUtil and uses isInstalled to
 * skip apps already on the device. destroy and the posted answer share the destroyed flag, so an
 * adapter destroyed before its turn comes never calls back.
 */
package com.obrobex.zjad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.ads.nativead.NativeViewBuilder;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;
import com.obrobex.baseadlib.util.AdConfigUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import obrelia.mp3player.R;

/**
 * The maker's own (house) ad: the first configured promotion whose app is not installed yet. A
 * tap opens its link. With no such promotion the load fails, so the next candidate is tried.
 * Native is the same adapter under the name of the native slots.
 */
public class HouseAd extends MediationAd {

    private View adView;
    private boolean destroyed;

    @Override
    public void loadAd(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "HouseAd:load");
        // Without a callback nothing can be told, so it throws; other missing arguments fail the
        // load at once, without posting.
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("HouseAd:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("HouseAd:Please check params is right."));
            return;
        }
        // Answers on a later main-thread turn, as the networks do.
        new Handler(Looper.getMainLooper()).post(() -> answer(activity, adRequest, loadCallback));
    }

    private void answer(final Activity activity, AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        // destroy may run between the post and this turn; in that case the callback is left alone.
        if (destroyed) {
            return;
        }
        JSONObject promotion = findPromotion(activity);
        if (promotion == null) {
            loadCallback.onAdLoadFailed(activity, new AdLoadError("HouseAd:no promotion to show."));
            return;
        }
        final String url = promotion.optString("url", "");
        String title = promotion.optString("title", "");
        // A promotion brings no picture: a plain placeholder is its cover, the title is shown over it.
        Bitmap cover = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        // The drawable is painted across the whole 320x180 bitmap, which then serves as the cover
        // image that NativeViewBuilder lays out for the placement.
        Drawable art = ContextCompat.getDrawable(activity, R.drawable.house_ad_cover);
        art.setBounds(0, 0, cover.getWidth(), cover.getHeight());
        art.draw(new Canvas(cover));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(NativeViewBuilder.build(activity, adRequest.getAdPlacement(), cover));
        TextView textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setText(title);
        frame.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        adView = frame;
        adView.setContentDescription(title);
        adView.setOnClickListener(v -> {
            EventTracker.getInstance().log(activity, "HouseAd:onAdClicked");
            // A failed start, such as no app being able to open the link, is logged, and the click
            // is still reported.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            } catch (Exception e) {
                EventTracker.getInstance().logThrowable(activity, e);
            }
            loadCallback.onAdClicked(activity);
        });
        loadCallback.onAdLoaded(activity, adView);
    }

    private JSONObject findPromotion(Activity activity) {
        try {
            // The whole scan sits in one try: a config that is not a JSON array, or an entry that
            // is not an object, ends the search with null, so the load fails. Example: for entries
            // with an empty url, then a url with an installed package, then a url with no package,
            // the third entry is chosen.
            JSONArray promotions = new JSONArray(AdConfigUtil.getHouseAds(activity));
            for (int i = 0; i < promotions.length(); i++) {
                JSONObject promotion = promotions.getJSONObject(i);
                // Entries without a url are skipped, as a tap would have nowhere to go.
                if (TextUtils.isEmpty(promotion.optString("url", ""))) {
                    continue;
                }
                if (!isInstalled(activity, promotion.optString("package", ""))) {
                    return promotion;
                }
            }
        } catch (Exception e) {
            EventTracker.getInstance().logThrowable(activity, e);
        }
        return null;
    }

    private boolean isInstalled(Activity activity, String packageName) {
        // An empty package name counts as not installed, so such a promotion is always eligible.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed; any
            // returned info means it is installed.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void destroy(Activity activity) {
        destroyed = true;
        if (adView != null) {
            adView.setOnClickListener(null);
            adView = null;
        }
    }

    /**
     * Same behaviour; its own class name lets request lists name the native slots separately (see
     * HouseAdNetwork.NATIVE).
     */
    public static class Native extends HouseAd {
    }
}
