// Stand-in for the app-theme-engine (com.afollestad.appthemeengine) variant this app was built
// with; no registry serves it. An activity implementing this gives ATE.applyMenu its own icons.
package com.afollestad.appthemeengine.customizers;

public interface ATEMenuItemCustomizer {

    /** True when the item with this id takes the icon from b(id). */
    boolean a(int menuItemId);

    /** Drawable resource of the item's icon, 0 to keep the tinted icon. */
    int b(int menuItemId);
}
