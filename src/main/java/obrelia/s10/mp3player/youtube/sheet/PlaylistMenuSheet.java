/*
 * Builds and shows a bottom-sheet dialog that lists the user's playlists so that a list of Tracker
 * items can be added to one of them or used to start a new playlist. The nested Builder gathers
 * the activity, title and songs; showSheet calls build, which constructs the sheet, copies title
 * and songs into it and runs populateMenu before show is called. populateMenu adds the create-new
 * row at once, then loads playlists on an io thread and appends one row per playlist on the main
 * thread. The show listener and adjustSheetHeight both use computeMenuHeight to cap the scroll
 * area and set the peek height, and dismissing the sheet clears the pending playlist load.
 */
package obrelia.s10.mp3player.youtube.sheet;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.annimon.stream.function.Predicate;
import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.Glide;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.s10.mp3player.youtube.playlist.PlaylistCreateDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bottom sheet menu which shows playlists.
 */
public class PlaylistMenuSheet extends BottomSheetDialog {

    /**
     * Holds the playlist-load subscription from populateMenu; the dismiss listener clears it, so a
     * late result adds no rows to a dismissed sheet.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Primary colour is used for row titles; secondary colour is used for the sheet title and row
     * subtitles.
     */
    private int primaryTextColor;
    private int secondaryTextColor;
    /**
     * Used for string lookups, the Glide application context and the fragment manager that shows
     * the create-playlist dialog.
     */
    private FragmentActivity activity;
    /** Divider color from the theme */
    private int dividerColor;

    /**
     * Values 1 to 5 pick a themed card background and the dark divider; any other value keeps a
     * white card and the light divider.
     */
    private int themeIndex;
    private String themeName;
    /**
     * Used as both the width and the height of the Glide override for playlist thumbnails.
     */
    private int iconSize;
    /**
     * When true, the "blur" drawable variants are chosen; when false, the "white" ones.
     */
    private boolean isDarkTheme;

    /** Title string */
    private String title;

    /**
     * Set by Builder.build after construction. It is read only when a row is clicked, not while
     * the menu is built.
     */
    private List<Tracker> songs;

    /**
     * Constructor, prepares styles from user colors for any necessary icons.
     *
     */
    @SuppressLint("InflateParams")
    private PlaylistMenuSheet(FragmentActivity activity) {
        // Theme values are read once here and then reused by every row that populateMenu creates.
        super(activity);
        this.activity = activity;
        themeName = ThemeHelper.getThemeKey(activity);
        primaryTextColor = Config.n(activity, themeName);
        secondaryTextColor = Config.p(activity, themeName);
        dividerColor = Config.D(activity, themeName);
        iconSize = com.obrobex.funnyad.effects.DensityUtils.dpToPx(activity, 24);

        themeIndex = Config.h(activity, themeName);
        isDarkTheme = obrelia.s10.mp3player.model.ThemeHelper.isLightTheme(activity);

        // Runs once the dialog is shown, when the framework's design_bottom_sheet container exists
        // and holds the content that populateMenu set.
        setOnShowListener(dialog -> {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog)
                    .findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                // Clears the container's own background so that only the card's themed colour is
                // visible.
                bottomSheet.setBackground(null);
                CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
                bottomSheet.setLayoutParams(layoutParams);
                // At this point only the create-new row may be present; adjustSheetHeight repeats
                // this measurement after the playlists load.
                int menuHeight = computeMenuHeight(activity, bottomSheet);

                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                bottomSheetBehavior.setPeekHeight(menuHeight);
                bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Any drag forces the state back to collapsed, so the sheet stays at its
                        // peek height instead of being dragged open or down.
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });
            }
        });
        setOnDismissListener(dialog -> disposables.clear());
    }

    /**
     * Measures the menu at its natural height, caps it at the value DensityUtils.dpToPx gives for
     * 300, and applies that height to the parent ScrollView so extra rows scroll. It returns the
     * capped height plus the converted 60, which becomes the peek height. For example, if the cap
     * is 600, a menu of 450 gives the scroll view 450, and a menu of 800 gives it 600.
     */
    private int computeMenuHeight(Context context, FrameLayout bottomSheet) {
        LinearLayout menuLayout = bottomSheet.findViewById(R.id.menu_container);
        // Assumes that menu_container's direct parent is a ScrollView and that the ScrollView sits
        // in a LinearLayout, since its layout params are cast to LinearLayout params.
        ScrollView scrollView = (ScrollView) menuLayout.getParent();
        // Passing the bare UNSPECIFIED constant as both specs lets the menu report its full
        // content height, whatever the parent's size.
        menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int menuHeight = menuLayout.getMeasuredHeight();
        int maxHeight = com.obrobex.funnyad.effects.DensityUtils.dpToPx(context, 300f);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        menuHeight = menuHeight >= maxHeight ? maxHeight : menuHeight;
        layoutParams.height = menuHeight;

        scrollView.setLayoutParams(layoutParams);

        return menuHeight + com.obrobex.funnyad.effects.DensityUtils.dpToPx(context, 60f);
    }

    /** Creates the menu content and inflates the MenuItemViews */
    private void populateMenu() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no root and set as the dialog content here, before show, so that the show
        // listener and computeMenuHeight can find menu_container.
        View view = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(view);

        CardView cardView = view.findViewById(R.id.menu_card);

        // White stays as the card colour when themeIndex is outside 1 to 5.
        int color = Color.WHITE;
        switch (themeIndex) {
            case 1 :
                color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg1);
                break;
            case 2 :
                color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg2);
                break;
            case 3 :
                color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg3);
                break;
            case 4 :
                color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg4);
                break;
            case 5 :
                color = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg5);
                break;
        }
        cardView.setCardBackgroundColor(color);

        TextView titleView = view.findViewById(R.id.sheet_title);
        if (title != null) {
            titleView.setText(title);
        }
        titleView.setTextColor(secondaryTextColor);
        View v = view.findViewById(R.id.divider);
        int dividerColor;
        // Uses the same 1 to 5 split as the card colour: themed cards get the dark divider, the
        // white card gets the light divider.
        switch (themeIndex) {
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
                dividerColor = ContextCompat.getColor(context, R.color.bottom_sheet_divider_dark);
                break;
            default:
                dividerColor = ContextCompat.getColor(context, R.color.bottom_sheet_divider_light);
                break;
        }
        v.setBackgroundColor(dividerColor);

        final LinearLayout menuLayout = view.findViewById(R.id.menu_container);

        // Add button for creating a new playlist
        menuLayout.addView(createNewPlaylistItem(inflater, menuLayout));

        // The map step runs on the io scheduler and blocks there per playlist, so the database
        // calls stay off the main thread.
        disposables.add(PlaylistDatabase.loadAllPlaylists().map(playlists -> {
                    List<Playlist> playlistCustoms =
                            com.annimon.stream.Stream.of(playlists).filter((Predicate<Playlist>) p -> p.type != 0).toList();
                    // Counts are filled before the rows are built, because createPlaylistItem
                    // reads songCount for the subtitle.
                    PlaylistDatabase.fillPlaylistCounts(playlistCustoms);
                    for (Playlist model : playlistCustoms) {
                        // blockingFirst with an empty-list default means a stream that completes
                        // without emitting leaves the icon as "Unknown" rather than failing.
                        List<String> childSongs = PlaylistDatabase.loadFirstTrackPath(model)
                                .blockingFirst(java.util.Collections.emptyList());

                        if (childSongs.isEmpty()) {
                            model.icon = "Unknown";
                        } else {
                            // The thumbnail comes from the first track path only.
                            model.icon = ThumbnailUrls.getDefaultThumbnailUrl(childSongs.get(0));
                        }
                    }
                    return playlistCustoms;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(playlistModels -> {
                    // Skips adding rows if the dialog no longer has a context when the result
                    // arrives.
                    if (getContext() == null) {
                        return;
                    }
                    // Playlist rows are appended in the order the database returned them, below
                    // the create-new row added earlier.
                    for (int i = 0; i < playlistModels.size(); i++) {
                        Playlist playlist = playlistModels.get(i);
                        menuLayout.addView(createPlaylistItem(inflater, menuLayout, playlist));
                    }
                    // Resize the sheet to fit the loaded items
                    adjustSheetHeight();
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));
    }

    /**
     * If the layout for the dialog changes when the view is inflated the sheet height needs to
     * be readjusted.
     */
    private void adjustSheetHeight() {
        // Looks up the same container the show listener used; it exists once setContentView has
        // run.
        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        int menuHeight = computeMenuHeight(getContext(), bottomSheet);
        bottomSheetBehavior.setPeekHeight(menuHeight);
    }

    /**
     * Create a new view item containing information about the playlist.
     */
    private View createPlaylistItem(LayoutInflater inflater, ViewGroup menuLayout,
                                    Playlist playlist) {
        // Inflated with attachToRoot false because populateMenu adds the returned view itself.
        View view = inflater.inflate(R.layout.bottom_sheet_playlist_item, menuLayout, false);
        ImageView icon = view.findViewById(R.id.menu_item_icon);
        TextView primary = view.findViewById(R.id.menu_item_title);
        TextView secondary = view.findViewById(R.id.menu_item_subtitle);

        primary.setTextColor(primaryTextColor);
        secondary.setTextColor(secondaryTextColor);

        primary.setText(playlist.name);

        // The playlist whose name matches my_favourite_title gets the my_favourite label and a
        // fixed icon. The online favourite keeps its title string, and every other playlist loads
        // playlist.icon through Glide.
        if (playlist.name.equals(activity.getString(R.string.my_favourite_title))) {
            primary.setText(R.string.my_favourite);
            icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), isDarkTheme
                    ? R.drawable.ic_my_favourite_blur
                    : R.drawable.ic_my_favourite_white));
        } else if (activity.getString(R.string.my_favourite_online_title)
                .equals(playlist.name)) {
            primary.setText(R.string.my_favourite_online_title);
            icon.setImageDrawable(AppCompatResources.getDrawable(activity, isDarkTheme
                    ? R.drawable.favorite_online_blur
                    : R.drawable.favorite_online_white));
        } else {
            Drawable placeholder = AppCompatResources.getDrawable(activity, isDarkTheme
                    ? R.drawable.ic_default_transparent_song_icon
                    : R.drawable.ic_default_song_icon);
            // The same placeholder covers both loading and failure, and the image is
            // centre-cropped into an iconSize square.
            Glide.with(activity.getApplicationContext())
                    .load(playlist.icon)
                    .dontAnimate()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .centerCrop()
                    .override(iconSize, iconSize)
                    .into(icon);
        }

        secondary.setText(MpUtils
                .getQuantityText(getContext(), R.plurals.Nsongs, playlist.songCount));

        // Add the songs to this playlist and dismiss when clicked
        view.setOnClickListener(v -> Single.fromCallable(() -> {
            // Songs are inserted into the video DAO before being linked, then their ids are
            // collected in list order for addTracksToPlaylist. If songs is null, the loop throws
            // inside the callable and the error handler only prints it.
            DataRepositories.getInstance().getVideoDao().insertAll(songs);
            List<String> songIds = new ArrayList<>();
            for (Tracker tracker : songs) {
                songIds.add(tracker.getId());
            }
            return PlaylistDatabase.addTracksToPlaylist(playlist.playlistId, songIds);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    // The count returned by addTracksToPlaylist is shown in a toast, and the sheet
                    // closes only after the insert succeeds.
                    MpUtils.showTracksAddedToast(activity, count);

                    dismiss();
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));
        return view;
    }

    /**
     * Create a new view that allows the user to create a new playlist from the current selection.
     */
    private View createNewPlaylistItem(LayoutInflater inflater, ViewGroup menuLayout) {
        // Reuses the playlist row layout with the subtitle hidden, so this row matches the others
        // apart from the missing song count.
        View view = inflater.inflate(R.layout.bottom_sheet_playlist_item, menuLayout, false);
        ImageView icon = view.findViewById(R.id.menu_item_icon);
        TextView primary = view.findViewById(R.id.menu_item_title);
        TextView secondary = view.findViewById(R.id.menu_item_subtitle);
        // Hide text view
        secondary.setVisibility(View.GONE);

        primary.setText(getContext().getString(R.string.create_new_playlist));
        primary.setTextColor(primaryTextColor);
        icon.setImageDrawable(
                AppCompatResources.getDrawable(getContext(),
                        isDarkTheme
                                ? R.drawable.ic_add_playlist_blur
                                : R.drawable.ic_add_playlist_white));
        // Either branch passes PlaylistCreateDialog a fresh ArrayList copy of songs, shows it
        // under the "CREATE_PLAYLIST" tag and then closes this sheet.
        view.setOnClickListener(tracker -> {
            if (!(songs instanceof ArrayList<?>)) {
                PlaylistCreateDialog.newInstance(new ArrayList<>(songs))
                        .show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            } else {
                PlaylistCreateDialog.newInstance(new ArrayList<>(songs))
                        .show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            }

            dismiss();
        });
        return view;
    }

    /** Builder design pattern class for creating a bottom sheet menu */
    public static class Builder {

        /** Activity context */
        private final FragmentActivity activity;

        /** Title string */
        private String title;
        /**
         * Kept here until build copies it into the sheet; a sheet built without setSongs gets
         * null.
         */
        private List<Tracker> songs;

        /**
         * Constructor.
         *
         * @param activity the calling Activity context
         */
        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * Build the PlaylistMenuSheet with the given parameters and inflate
         * the menu content.
         *
         * @return the PlaylistMenuSheet instance
         */
        private PlaylistMenuSheet build() {
            // The order matters: title must be set before populateMenu, which writes it into the
            // header, while songs is read only later by click handlers.
            PlaylistMenuSheet sheet = new PlaylistMenuSheet(activity);
            sheet.title = title;
            sheet.songs = songs;
            sheet.populateMenu();
            return sheet;
        }

        /**
         * Set the title of the playlist menu.
         *
         * @param title the playlist menu title
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the list of songs to add to a playlist.
         *
         * @param songs the songs
         */
        public Builder setSongs(List<Tracker> songs) {
            this.songs = songs;
            return this;
        }

        /**
         * Finalize and show the sheet.
         *
         * @return the PlaylistMenuSheet instance
         */
        public PlaylistMenuSheet showSheet() {
            // show triggers the show listener, which measures the menu that build already
            // populated.
            PlaylistMenuSheet sheet = build();
            sheet.show();
            return sheet;
        }
    }
}
