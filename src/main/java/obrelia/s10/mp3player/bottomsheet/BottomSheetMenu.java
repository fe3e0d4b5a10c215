/*
 * Shows an options menu as a bottom sheet: a caller-supplied Listener fills a framework Menu, and
 * each visible item becomes a tappable row colored from the app theme. Builder.show() is the entry
 * point. It constructs the dialog, copies the title, calls populate() and only then shows it,
 * because populate reads the title and the show listener measures the rows populate added. The
 * constructor reads the theme values once into fields that populate and createItemView reuse. On
 * show, the sheet is sized to its content up to a cap and held at that height; tapping a row
 * reports the item and dismisses, which then reports dismissal.
 */
package obrelia.s10.mp3player.bottomsheet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.ThemeHelper;

import java.lang.reflect.Constructor;

public class BottomSheetMenu extends BottomSheetDialog {

    private String title;

    private final Listener listener;

    /**
     * Set from isLightTheme; when true, createItemView inverts icon colors instead of tinting them
     * with accentColor.
     */
    private boolean darkTheme;
    /**
     * Style index read once: 0 uses a theme-engine card color, 1 to 7 pick fixed background
     * resources, any other value leaves white; it also picks the divider color and, at -1, turns
     * off icon tinting.
     */
    private int themeStyle;
    private int accentColor;
    private int titleColor;
    private int textColor;
    private String themeKey;
    /**
     * Icon edge in pixels for 24dp, e.g. 48 px on a density-2 screen.
     */
    private int iconSize;

    @SuppressLint("InflateParams")
    private BottomSheetMenu(final Context context, Listener listener) {
        super(context);
        this.listener = listener;

        themeKey = ThemeHelper.getThemeKey(context);
        // Theme values are looked up once for themeKey and reused for every row.
        textColor = com.afollestad.appthemeengine.Config.n(context, themeKey);
        titleColor = com.afollestad.appthemeengine.Config.p(context, themeKey);
        accentColor = com.afollestad.appthemeengine.Config.D(context, themeKey);
        iconSize = DensityUtils.dpToPx(context, 24.0F);

        themeStyle = com.afollestad.appthemeengine.Config.h(context, themeKey);
        darkTheme = obrelia.s10.mp3player.model.ThemeHelper.isLightTheme(context);

        setOnShowListener(dialog -> {
            // design_bottom_sheet is the frame BottomSheetDialog wraps the content in; clearing
            // its background leaves only the card from the menu layout visible.
            FrameLayout sheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackground(null);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheet.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                sheet.setLayoutParams(params);

                LinearLayout container = (LinearLayout) sheet.findViewById(R.id.menu_container);
                ScrollView scrollView = (ScrollView) container.getParent();
                // measure(0, 0) passes UNSPECIFIED for both sides, so the rows report their full
                // natural height rather than one clipped by the screen.
                container.measure(0, 0);
                int height = container.getMeasuredHeight();

                int maxHeight = DensityUtils.dpToPx(context, 300.0F);
                LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                // Short lists get their height plus 15dp padding; longer ones are capped at 300dp
                // and scroll. At density 2, rows of 400 px give 430 px, while rows of 700 px give
                // 600 px.
                scrollViewParams.height = height < maxHeight ? DensityUtils.dpToPx(context, 15.0F) + height : maxHeight;
                scrollView.setLayoutParams(scrollViewParams);

                // Peek height is the list height plus 60dp for the header.
                int peekHeight = scrollViewParams.height + DensityUtils.dpToPx(context, 60.0F);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                // Continuing the example, a 430 px list gives a peek height of 550 px.
                behavior.setPeekHeight(peekHeight);
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Any drag is turned back to collapsed, so the sheet stays at the peek
                        // height set above instead of expanding or being dragged away.
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }
                });
            }
        });
        // Runs on every dismissal, including the one after a row is tapped, so onDismiss follows
        // onMenuItemSelected.
        setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });
    }

    private void populate() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // If reflection fails, createMenu returns null and populate stops before setting any
        // content.
        Menu menu = createMenu(context);
        if (menu == null) {
            return;
        }
        MenuInflater menuInflater = new MenuInflater(context);
        // The listener adds its items to the empty menu; it must be non-null here and in row
        // clicks, as only the dismiss handler checks for null.
        listener.onCreateMenu(menuInflater, menu);

        View view = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(view);

        CardView cardView = (CardView) view.findViewById(R.id.menu_card);
        int color = Color.WHITE;
        // Style 0 takes its color from the theme engine; styles 1 to 7 map to fixed resources, and
        // any other value keeps Color.WHITE.
        if (themeStyle == 0) {
            cardView.setCardBackgroundColor(com.afollestad.appthemeengine.Config.e(context, themeKey));
        } else {
            switch (themeStyle) {
                case 1:
                    color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg1);
                    break;
                case 2:
                    color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg2);
                    break;
                case 3:
                    color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg3);
                    break;
                case 4:
                    color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg4);
                    break;
                case 5:
                    color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg5);
                    break;
                case 6:
                    color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg6);
                    break;
                case 7:
                    color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg7);
                    break;
            }
            cardView.setCardBackgroundColor(color);
        }

        TextView titleView = (TextView) view.findViewById(R.id.sheet_title);
        if (title != null) {
            titleView.setText(title);
        }
        titleView.setTextColor(titleColor);

        View divider = view.findViewById(R.id.divider);
        // Styles 0 to 4 get the dark divider; all other values get the light one.
        switch (themeStyle) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_dark));
                break;
            default:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_light));
        }

        LinearLayout container = (LinearLayout) view.findViewById(R.id.menu_container);
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so the rows match only the visible entries, in menu order.
            if (menu.getItem(i).isVisible()) {
                container.addView(createItemView(inflater, container, menu.getItem(i)));
            }
        }
    }

    private View createItemView(LayoutInflater inflater, ViewGroup parent, final MenuItem menuItem) {
        View layout = inflater.inflate(R.layout.bottom_sheet_item, parent, false);
        final ImageView icon = (ImageView) layout.findViewById(R.id.menu_item_icon);
        TextView title = (TextView) layout.findViewById(R.id.menu_item_title);
        title.setText(menuItem.getTitle());
        title.setTextColor(textColor);

        Drawable iconDrawable = menuItem.getIcon();
        if (iconDrawable != null) {
            iconDrawable.setBounds(0, 0, iconSize, iconSize);
            icon.setImageDrawable(iconDrawable);
            if (darkTheme) {
                // Inverts the RGB channels of the icon.
                final float diagonal = -1.0f;
                final float bias = 255f;
                // Each color channel becomes 255 minus itself while alpha is kept: red 200 becomes
                // 55, and white becomes black.
                icon.setColorFilter(new ColorMatrixColorFilter(new float[]{
                        diagonal, 0, 0, 0,
                        bias, 0, diagonal, 0,
                        0, bias, 0, 0, diagonal,
                        0, bias, 0, 0, 0,
                        1, 0}));
            } else if (themeStyle != -1) {
                // Otherwise, unless the style is -1, the icon's shape is filled with the accent
                // color; at -1 the icon keeps its own colors.
                icon.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
            }
        }
        // The item is reported before dismiss(), which then fires the dismiss listener.
        layout.setOnClickListener(v -> {
            listener.onMenuItemSelected(menuItem);
            dismiss();
        });
        return layout;
    }

    // The framework's Menu implementation is internal, so it is created by reflection.
    @SuppressLint("PrivateApi")
    private Menu createMenu(Context context) {
        try {
            // The constructor taking a Context is looked up reflectively; any failure is printed
            // and turned into null.
            Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class);
            return (Menu) constructor.newInstance(context);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    public static class Builder {
        private final Context context;
        private final Listener listener;
        private String title;

        public Builder(Context context, Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * The title must be copied before populate(), which reads it.
         */
        private BottomSheetMenu build() {
            BottomSheetMenu menu = new BottomSheetMenu(context, listener);
            menu.title = title;
            menu.populate();
            return menu;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The only public way to get a menu; each call builds and shows a new dialog.
         */
        public BottomSheetMenu show() {
            BottomSheetMenu menu = build();
            menu.show();
            return menu;
        }
    }

    /**
     * onCreateMenu runs once during build, onMenuItemSelected once per tap, and onDismiss whenever
     * the dialog closes.
     */
    public interface Listener {
        void onCreateMenu(MenuInflater menuInflater, Menu menu);

        void onMenuItemSelected(MenuItem item);

        void onDismiss();
    }

}
