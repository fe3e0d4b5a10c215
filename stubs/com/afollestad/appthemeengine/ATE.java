// Stand-in for the app-theme-engine (com.afollestad.appthemeengine) variant this app was built
// with; no registry serves it. ATE opens a key's Config for writing and themes views, fragments,
// activities and menus with the key's stored colors.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.customizers.ATEMenuItemCustomizer;
import com.afollestad.appthemeengine.util.TintHelper;

public final class ATE {

    private ATE() {
    }

    /** Opens the key's values for writing; Config.b() commits them. */
    public static Config config(Context context, String key) {
        return new Config(context, key);
    }

    public static boolean isConfigured(Context context, String key) {
        return Config.isConfigured(context, key);
    }

    /** Marks the key changed, so ATE activities using it recreate when they resume. */
    public static void markChanged(Context context, String key) {
        Config.markChanged(context, key);
    }

    /** Themes the whole content view of the activity. */
    public static void apply(Activity activity, String key) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null)
            apply((Context) activity, key, content);
    }

    /** Themes the fragment's view. */
    public static void apply(Fragment fragment, String key) {
        if (fragment.getActivity() != null && fragment.getView() != null)
            apply(fragment.getActivity(), key, fragment.getView());
    }

    /**
     * Themes a view tree: toolbars take the key's title color for their titles and icons and the
     * secondary text color for subtitles. Other views keep their colors (screens tint them with
     * TintHelper). Views tagged "ate_ignore" and their children are left alone.
     */
    public static void apply(Context context, String key, View view) {
        // Only Toolbar views are themed in this stub, while the public app-theme-engine also
        // colours other views according to the theming tags set on them.
        if (view == null || "ate_ignore".equals(view.getTag()))
            return;
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            int title = Config.titleColor(context, key);
            toolbar.setTitleTextColor(title);
            toolbar.setSubtitleTextColor(Config.p(context, key));
            Drawable navigation = toolbar.getNavigationIcon();
            if (navigation != null)
                toolbar.setNavigationIcon(TintHelper.createTintedDrawable(navigation, title));
            Drawable overflow = toolbar.getOverflowIcon();
            if (overflow != null)
                toolbar.setOverflowIcon(TintHelper.createTintedDrawable(overflow, title));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                apply(context, key, group.getChildAt(i));
        }
    }

    /**
     * Tints the menu's icons with the key's title color. An activity that is an
     * ATEMenuItemCustomizer gives its own icon for the items it claims.
     */
    public static void applyMenu(Activity activity, String key, Menu menu) {
        if (menu == null)
            return;
        int color = Config.titleColor(activity, key);
        ATEMenuItemCustomizer customizer = activity instanceof ATEMenuItemCustomizer
                ? (ATEMenuItemCustomizer) activity : null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (customizer != null && customizer.a(item.getItemId())) {
                int icon = customizer.b(item.getItemId());
                if (icon != 0) {
                    item.setIcon(icon);
                    continue;
                }
            }
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }
        }
    }
}
