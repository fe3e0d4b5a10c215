/*
 * Swaps an anchor view for a tip panel inside a given FrameLayout. The panel shows either a
 * loading animation or a network error with a refresh button. setState picks the mode: 0 is
 * loading, 1 restores the anchor, and 2, 3 and 4 each show the network error panel. The panel is
 * inflated once, during loading, and reused. The error states only restyle it, so setState(0) must
 * run before 2, 3 or 4. Text and button colors take effect only at first inflation, while
 * iconColor is read on every show.
 */
package obrelia.mp3player.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import obrelia.mp3player.R;

public class TipView {
    private FrameLayout container;
    private View anchorView;
    private View.OnClickListener retryListener;

    private int iconColor;
    private int textColor;
    private int buttonTextColor;
    private int buttonBackgroundColor;

    private View templateView;
    private ImageView iconView;
    private TextView textView;
    private TextView buttonView;

    public TipView(View anchorView, FrameLayout container) {
        this.anchorView = anchorView;
        this.container = container;
        this.iconColor = Color.WHITE;
        this.textColor = Color.WHITE;
        this.buttonTextColor = Color.WHITE;
        this.buttonBackgroundColor = Color.GRAY;

    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setButtonBackgroundColor(int buttonBackgroundColor) {
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public void setRetryListener(View.OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Attaches the panel across the container and hides the anchor. Only the icon slot stays
     * visible, showing a running Wave spinner tinted with iconColor.
     */
    private void showLoading() {
        ViewUtils.attachTo(inflateTemplate(), container,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        anchorView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        buttonView.setVisibility(View.GONE);

        com.github.ybq.android.spinkit.style.Wave sprite = new com.github.ybq.android.spinkit.style.Wave();
        sprite.setColor(iconColor);
        iconView.setImageDrawable(sprite);
        sprite.start();
    }

    @NonNull
    private View inflateTemplate() {
        if (templateView == null) {
            // Inflated with a null parent, so the layout's root params are dropped; showLoading
            // supplies its own MATCH_PARENT by WRAP_CONTENT params.
            templateView = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.widget_tip_template_layout, null);
            iconView =  templateView.findViewById(R.id.tip_icon);
            textView =  templateView.findViewById(R.id.tip_text);
            buttonView =  templateView.findViewById(R.id.tip_button);
            // Text and button colors are read only here; setters called after the first inflation
            // do not restyle the existing panel.
            textView.setTextColor(textColor);
            buttonView.setTextColor(buttonTextColor);
            buttonView.setBackgroundColor(buttonBackgroundColor);
        }
        return templateView;
    }

    /**
     * Detaches the panel and shows the anchor again; the inflated views are kept for later states.
     */
    private void showContent() {
        clearTemplate();
        anchorView.setVisibility(View.VISIBLE);
    }

    private void clearTemplate() {
        if (templateView != null) {
            // Stops the spinner before detaching so its animation does not keep running off
            // screen; an error icon is not a Wave and is left as is.
            Drawable drawable =  ((ImageView) templateView.findViewById(R.id.tip_icon)).getDrawable();
            if (drawable instanceof com.github.ybq.android.spinkit.style.Wave) {
                ((com.github.ybq.android.spinkit.style.Wave) drawable).stop();
            }

            ViewUtils.removeFromParent(templateView);
        }
    }

    /**
     * Values other than 0 to 4 are ignored and leave the display unchanged.
     */
    public void setState(int state) {
        switch (state) {
            case 0:
                showLoading();
                break;
            case 1:
                showContent();
                break;
            case 2:
                showNetworkErrorAlt();
                break;
            case 3:
                showNetworkErrorRetry();
                break;
            case 4:
                showNetworkError();
                break;
        }
    }

    private void showNetworkError() {
        textView.setVisibility(View.VISIBLE);
        buttonView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(templateView.getContext(), R.drawable.network_error));
        // SRC_ATOP tints the icon's visible pixels with iconColor while keeping its shape.
        iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        textView.setText(R.string.network_error);
        buttonView.setText(R.string.refresh);
        // The listener is read at click time, so setRetryListener may be called after the panel is
        // shown; with no listener set, a click does nothing.
        buttonView.setOnClickListener((view) -> {
            if (retryListener != null) {
                retryListener.onClick(view);
            }
        });
    }

    private void showNetworkErrorRetry() {
        textView.setVisibility(View.VISIBLE);
        buttonView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(templateView.getContext(), R.drawable.network_error));
        iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        textView.setText(R.string.network_error);
        buttonView.setText(R.string.refresh);
        buttonView.setOnClickListener((view) -> {
            if (retryListener != null) {
                retryListener.onClick(view);
            }
        });
    }

    private void showNetworkErrorAlt() {
        textView.setVisibility(View.VISIBLE);
        buttonView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(templateView.getContext(), R.drawable.network_error));
        iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        textView.setText(R.string.network_error);
        buttonView.setText(R.string.refresh);
        buttonView.setOnClickListener((view) -> {
            if (retryListener != null) {
                retryListener.onClick(view);
            }
        });
    }
}
