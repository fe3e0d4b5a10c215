package obrelia.s10.mp3player.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrobex.baseadlib.a.d_2;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.Analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one ad. funnyAd == null means it is either not loaded yet or already released, and
 * isDestroyed() reports exactly that.
 */
public abstract class FunnyAdBase {

    protected com.obrobex.funnyad.a_2 funnyAd;
    /**
     * 60 * 1000 = 60000. It reaches the ad only through c() in the callback built by load().
     */
    protected int showInterval = 60 * 1000;
    protected Activity activity;
    protected ImageView closeButton;

    public void load() {
        // Does nothing while an ad is held or when activity is null, so subclasses must set
        // activity before calling load().
        if (funnyAd == null && activity != null) {
            funnyAd = new com.obrobex.funnyad.a_2(activity, new com.obrobex.funnyad.a_2.a_3() {

                @Override
                public d_2 a() {
                    return createPrimaryAd();
                }

                @Override
                public d_2 b() {
                    return createBackupAd();
                }

                @Override
                public int c() {
                    return showInterval;
                }

                @Override
                public List<com.obrobex.funnyad.effects.d_2> d() {
                    List<com.obrobex.funnyad.effects.d_2> effects = new ArrayList<>();
                    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Rect area = new Rect(0, 0, com.obrobex.funnyad.effects.b_2.a(activity),
                            com.obrobex.funnyad.effects.b_2.b(activity));

                    BubbleEffect bubbleEffect = new BubbleEffect(activity);
                    BubbleItemFactory itemFactory = new BubbleItemFactory(activity, bubbleEffect);
                    com.obrobex.funnyad.effects.d_2 animator =
                            new com.obrobex.funnyad.effects.d_2(itemFactory, area, mPaint);
                    // The effect loops without end and restarts from its first frame on each
                    // cycle.
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    effects.add(animator);
                    return effects;
                }
            });
            funnyAd.a(new com.obrobex.funnyad.a_2.c_2() {
                @Override
                public void a() {
                    // Both callbacks release the ad and clear the field, so show() becomes a no-op
                    // and a later load() can build a new ad. The null check covers an ad that
                    // destroy() has already released.
                    if (funnyAd != null) {
                        funnyAd.b(activity);
                        funnyAd = null;
                    }
                }

                @Override
                public void b() {
                    if (funnyAd != null) {
                        funnyAd.b(activity);
                        funnyAd = null;
                    }
                }
            });
        }
    }

    protected abstract d_2 createPrimaryAd();

    protected abstract d_2 createBackupAd();

    /**
     * Logs and releases only when an ad is held, so calling it again does nothing.
     */
    public void destroy() {
        if (funnyAd != null) {
            funnyAd.b(activity);
            Analytics.logEvent("Destroy funny ad");
            funnyAd = null;
        }
    }

    public boolean isDestroyed() {
        return funnyAd == null;
    }

    /**
     * Does nothing once the ad is released. Both view lookups may return null. 0x7F000000 is black
     * at alpha 0x7F, about half opacity.
     */
    public void show(FrameLayout container) {
        if (funnyAd != null) {
            funnyAd.a(container);
            View effectView = container.findViewById(R.id.effects_view);
            if (effectView != null) {
                effectView.setBackgroundColor(0x7F000000);
            }
            closeButton = (ImageView) container.findViewById(R.id.close_button);
            if (closeButton != null) {
                closeButton.setImageResource(R.drawable.custome_ad_close);
            }
        }
    }
}
