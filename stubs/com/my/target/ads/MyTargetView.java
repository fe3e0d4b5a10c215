/*
 * Stand-in for VK myTarget's banner view (see MyTargetManager): a loaded banner is a plain
 * placeholder text; a tap on it counts as an ad click.
 */
package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.my.target.common.MyTargetManager;

public class MyTargetView extends FrameLayout {

    public static final int AD_SIZE_320x50 = 0;

    private MyTargetViewListener listener;
    private boolean destroyed;

    public MyTargetView(Context context) {
        super(context);
    }

    /**
     * Ignored, unlike the real SDK, which loads the banner for this slot at this size.
     */
    public void init(String slotId, int adSize) {
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fail = MyTargetManager.isStandInFailing();
        MyTargetManager.post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (fail) {
                listener.onNoAd("No ad", this);
                return;
            }
            removeAllViews();
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            float density = getResources().getDisplayMetrics().density;
            int height = (int) (50 * density);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(this);
                }
            });
            listener.onLoad(this);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        setOnClickListener(null);
    }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);

        void onClick(MyTargetView view);
    }
}
