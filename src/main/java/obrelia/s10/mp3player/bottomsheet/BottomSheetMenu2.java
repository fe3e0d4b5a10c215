/*
 * Shows a bottom-sheet dialog that lists up to two playlist backup entries, manual and automatic,
 * each only when its stored timestamp is non-zero. The constructor reads the theme colors and
 * installs the show and dismiss listeners. Builder.showMenu then creates the dialog, copies the
 * title in, inflates the content through buildContent and shows it, so the content exists before
 * the show listener runs. Once shown, the sheet is sized to its menu height, capped at 300dp, and
 * kept collapsed. Tapping an entry calls the matching MenuListener method and dismisses the
 * dialog, and every dismissal reports onDismissed.
 */
package obrelia.s10.mp3player.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.ThemeHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BottomSheetMenu2 extends BottomSheetDialog
{
    /**
     * Set by the Builder before buildContent runs; null leaves the title text from the layout
     * unchanged.
     */
    private String title;
    /**
     * Used for the entry titles, while secondaryTextColor colors the sheet title, the dates and
     * the detail lines.
     */
    private int primaryTextColor;
    private int secondaryTextColor;
    private int accentColor;
    private MenuListener listener;
    private int iconSizePx;
    /**
     * Chooses the card background (indexes 0 to 7, anything else gives white) and the divider
     * color in buildContent.
     */
    private int themeIndex;
    private String themeName;
    private boolean darkTheme;

    /**
     * Only reads values and registers listeners; nothing is inflated here, so buildContent must
     * run before show for the show listener to find menu_container.
     */
    public BottomSheetMenu2(Context context, MenuListener listener)
    {
        super(context);
        this.listener = listener;

        // Each color and index below is read for this one theme key, so a theme change takes
        // effect only in a newly built menu.
        themeName = ThemeHelper.getThemeKey(context);
        primaryTextColor = Config.n(context, themeName);
        secondaryTextColor = Config.p(context, themeName);
        accentColor = Config.D(context, themeName);
        iconSizePx = DensityUtils.dpToPx(context, 24.0F);
        themeIndex = Config.h(context, themeName);
        darkTheme = obrelia.s10.mp3player.model.ThemeHelper.isLightTheme(context);

        // Runs after the dialog is visible, when the design_bottom_sheet frame exists and the
        // content set by buildContent is attached to it.
        setOnShowListener(dialog ->
        {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null)
            {
                // Clearing the frame's own background leaves only the card's background visible.
                bottomSheet.setBackground(null);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                bottomSheet.setLayoutParams(layoutParams);
                LinearLayout menuContainer = (LinearLayout) bottomSheet.findViewById(R.id.menu_container);
                // The scroll view is taken as the container's direct parent, so the layout must
                // keep menu_container directly inside a ScrollView or this cast fails.
                ScrollView menuScroll = (ScrollView)menuContainer.getParent();

                // A spec of 0 is UNSPECIFIED with size 0 on both axes, so the measured height is
                // the natural height of every added entry rather than one clipped to the screen.
                menuContainer.measure(0, 0);

                int contentHeight = menuContainer.getMeasuredHeight();
                int limitHeight = DensityUtils.dpToPx(context, 300.0F);
                LinearLayout.LayoutParams scrollLayoutParams = (LinearLayout.LayoutParams) menuScroll.getLayoutParams();
                // Caps the scroll area at 300dp: content 250dp tall gets 250dp, content 500dp tall
                // gets 300dp and scrolls.
                scrollLayoutParams.height = (contentHeight < limitHeight) ? contentHeight : limitHeight;
                menuScroll.setLayoutParams(scrollLayoutParams);

                int bottomPadding = DensityUtils.dpToPx(context, 60.0F);

                final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                // The peek height is the scroll height plus 60dp, for example 250dp + 60dp =
                // 310dp, so the collapsed state shows the whole capped menu.
                behavior.setPeekHeight(scrollLayoutParams.height + bottomPadding);

                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
                {
                    // Forcing the collapsed state as soon as a drag starts turns the drag back
                    // into collapsed, so the user cannot expand or swipe away the sheet this way.
                    @Override
                    public void onStateChanged(View bottomSheet, int newState)
                    {
                        // dragging (1) snaps the sheet back to collapsed (4)
                        if (newState == 1)
                            behavior.setState(4);
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset)
                    {
                    }
                });
            }
        });

        // Fires on every dismissal, including the dismiss() an entry tap makes, so a tap produces
        // the click callback and then onDismissed.
        setOnDismissListener(dialog ->
        {
            if (this.listener != null)
                this.listener.onDismissed();
        });
    }

    /**
     * Builds the card, title, divider and entries. If neither backup timestamp is set, the
     * container stays empty and the scroll height computed on show is zero.
     */
    private void buildContent()
    {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; setContentView then places it inside the dialog's
        // bottom-sheet frame, where the show listener looks it up.
        View layout = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(layout);

        //change background color of the menu card for the current theme
        CardView menuCard = (CardView)layout.findViewById(R.id.menu_card);
        // Index 0 takes its color from the theme config, indexes 1 to 7 take fixed
        // bottom_sheet_theme_bg resources, and any other index falls back to white.
        switch (themeIndex)
        {
            case 0:
                menuCard.setCardBackgroundColor(Config.e(context, themeName));
                break;
            case 1:
                menuCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg1));
                break;
            case 2:
                menuCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg2));
                break;
            case 3:
                menuCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg3));
                break;
            case 4:
                menuCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg4));
                break;
            case 5:
                menuCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg5));
                break;
            case 6:
                menuCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg6));
                break;
            case 7:
                menuCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg7));
                break;
            default:
                menuCard.setCardBackgroundColor(Color.WHITE);
                break;
        }

        //change title color for the current theme
        TextView sheetTitle = (TextView) layout.findViewById(R.id.sheet_title);
        if (title != null)
            sheetTitle.setText(title);
        sheetTitle.setTextColor(secondaryTextColor);

        View divider = layout.findViewById(R.id.divider);
        // Indexes 1 to 4 get the dark divider; all others, including 0 and 5 to 7, get the light
        // one.
        switch (themeIndex)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_dark));
                break;
            default:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_light));
                break;
        }

        LinearLayout menuContainer = (LinearLayout) layout.findViewById(R.id.menu_container);

        // Call order sets display order: the manual entry, when present, appears above the
        // automatic one.
        addManualBackupItem(context, inflater, menuContainer);
        addAutoBackupItem(context, inflater, menuContainer);
    }

    /**
     * Adds the manual-backup entry from the stored time, playlist count and song count of the last
     * user backup.
     */
    private void addManualBackupItem(Context context, LayoutInflater inflater, LinearLayout menuContainer)
    {
        //add manual backup item
        AppPreferences preferences = AppPreferences.getInstance(context);
        long dateMills = preferences.getLastUserBackupPlaylist();
        // A stored time of 0 is treated as no backup and adds nothing.
        if (dateMills != 0)
        {
            long restoredTime = dateMills;
            // attachToRoot is false so the container supplies layout params only; the view is
            // added explicitly after it is filled in.
            View itemView = inflater.inflate(R.layout.menu_playlist_restore_item, menuContainer, false);
            {
                TextView itemTitle = (TextView) itemView.findViewById(R.id.item_title);
                itemTitle.setText(R.string.manual_backups);
                itemTitle.setTextColor(primaryTextColor);

                TextView itemDate = (TextView) itemView.findViewById(R.id.item_date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(restoredTime);
                String DATE_FORMAT = "MMM d, yyyy";
                // Formats as abbreviated month, day and four-digit year in the device
                // configuration's locale, so month names follow the user's language.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, context.getResources().getConfiguration().locale);
                itemDate.setText(dateFormat.format(calendar.getTime()));
                itemDate.setTextColor(secondaryTextColor);

                TextView itemInfo = (TextView) itemView.findViewById(R.id.item_detail);
                int playlistCount = preferences.getLastUserBackupPlaylistCount();
                int songCount = preferences.getLastUserBackupSongCount();

                String playlistText = MpUtils.getQuantityText(context, R.plurals.NPlaylist, playlistCount);
                String songText = MpUtils.getQuantityText(context, R.plurals.Nsongs, songCount);
                // The playlist and song plural strings are joined with a comma and a space into
                // one detail line.
                itemInfo.setText(playlistText + ", " + songText);
                itemInfo.setTextColor(secondaryTextColor);
                // Reports the click first and then dismisses, so the dismiss listener's
                // onDismissed always follows onManualBackupClicked.
                itemView.setOnClickListener(v ->
                {
                    if (listener != null)
                        listener.onManualBackupClicked();
                    dismiss();
                });
                menuContainer.addView(itemView);
            }
        }
    }

    /**
     * Same as the manual entry, but it reads the last automatic backup's time and counts, uses the
     * auto_backups title and reports onAutoBackupClicked.
     */
    private void addAutoBackupItem(Context context, LayoutInflater inflater, LinearLayout menuContainer)
    {
        //add auto backup item
        AppPreferences preferences = AppPreferences.getInstance(context);
        long dateMills = preferences.getLastAutoBackupPlaylist();
        // A stored time of 0 adds no automatic entry.
        if (dateMills != 0)
        {
            long restoredTime = dateMills;
            View itemView = inflater.inflate(R.layout.menu_playlist_restore_item, menuContainer, false);
            {
                TextView itemTitle = (TextView) itemView.findViewById(R.id.item_title);
                itemTitle.setText(R.string.auto_backups);
                itemTitle.setTextColor(primaryTextColor);

                TextView itemDate = (TextView) itemView.findViewById(R.id.item_date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(restoredTime);
                String DATE_FORMAT = "MMM d, yyyy";
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, context.getResources().getConfiguration().locale);
                itemDate.setText(dateFormat.format(calendar.getTime()));
                itemDate.setTextColor(secondaryTextColor);

                TextView itemInfo = (TextView) itemView.findViewById(R.id.item_detail);
                int playlistCount = preferences.getLastAutoBackupPlaylistCount();
                int songCount = preferences.getLastAutoBackupSongCount();
                String playlistText = MpUtils.getQuantityText(context, R.plurals.NPlaylist, playlistCount);
                String songText = MpUtils.getQuantityText(context, R.plurals.Nsongs, songCount);
                itemInfo.setText(playlistText + ", " + songText);
                itemInfo.setTextColor(secondaryTextColor);
                itemView.setOnClickListener(v ->
                {
                    if (listener != null)
                        listener.onAutoBackupClicked();
                    dismiss();
                });
                menuContainer.addView(itemView);
            }
        }
    }

    /**
     * Collects the context, listener and optional title; the dialog is only created by showMenu.
     */
    public static class Builder
    {
        private final Context context;
        private final MenuListener listener;
        private String title;

        public Builder(Context context, MenuListener listener)
        {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Title is assigned before buildContent because buildContent reads it to set the sheet
         * title.
         */
        private BottomSheetMenu2 build()
        {
            BottomSheetMenu2 menu = new BottomSheetMenu2(context, listener);
            menu.title = title;
            menu.buildContent();
            return menu;
        }

        public Builder setTitle(String text)
        {
            this.title = text;
            return this;
        }

        /**
         * Each call builds and shows a new dialog; the returned instance lets the caller dismiss
         * it later.
         */
        public BottomSheetMenu2 showMenu()
        {
            BottomSheetMenu2 menu = build();
            menu.show();
            return menu;
        }
    }

    /**
     * onDismissed is called on every dismissal, including right after either click callback.
     */
    public interface MenuListener
    {
        void onManualBackupClicked();
        void onAutoBackupClicked();
        void onDismissed();
    }
}
