/*
 * Shows a bottom sheet that adds a list of song paths to a playlist. The first row opens
 * CreatePlaylistDialog with the paths, and the following rows are the stored playlists of type 0,
 * each adding the paths when tapped. Builder.show() constructs the sheet, copies title and paths,
 * calls populate() and shows it. populate() adds the create row at once and loads playlists on an
 * IO thread, counting songs and picking a cover for each. It then appends rows on the main thread
 * and recomputes the height through expand(). The load subscription sits in a CompositeDisposable
 * that dismissal clears.
 */
package obrelia.s10.mp3player.bottomsheet;

import io.reactivex.disposables.CompositeDisposable;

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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.dialogs.CreatePlaylistDialog;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistSheet extends BottomSheetDialog {

    private String title;
    /**
     * Song paths handed to playlists. They must be set through Builder.setPaths, since both row
     * kinds read them and new ArrayList<>(paths) throws on null.
     */
    private List<String> paths;
    /**
     * Holds the playlist load, so dismissal can clear it and stop a pending result from adding
     * rows.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private FragmentActivity activity;
    /**
     * Set from isLightTheme; when true, the blur or transparent icon variants are used instead of
     * the white ones.
     */
    private boolean darkTheme;
    private int themeStyle;
    private int accentColor;
    private int titleColor;
    private int textColor;
    private String themeKey;
    private int iconSize;

    @SuppressLint("InflateParams")
    private PlaylistSheet(final FragmentActivity activity) {
        super(activity);
        this.activity = activity;

        themeKey = ThemeHelper.getThemeKey(activity);
        textColor = com.afollestad.appthemeengine.Config.n(activity, themeKey);
        titleColor = com.afollestad.appthemeengine.Config.p(activity, themeKey);
        accentColor = com.afollestad.appthemeengine.Config.D(activity, themeKey);
        iconSize = DensityUtils.dpToPx(activity, 24.0F);

        themeStyle = com.afollestad.appthemeengine.Config.h(activity, themeKey);
        darkTheme = obrelia.s10.mp3player.model.ThemeHelper.isLightTheme(activity);

        setOnShowListener(dialog -> {

            FrameLayout sheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackground(null);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheet.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                sheet.setLayoutParams(params);

                // Same sizing as the menu sheet, but the height comes from computeHeight, which
                // expand() reuses once playlists arrive.
                int peekHeight = computeHeight(activity, sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                behavior.setPeekHeight(peekHeight);
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // A drag is snapped back to collapsed, keeping the sheet at its computed
                        // peek height.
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
        // Clearing cancels a playlist load that has not finished yet.
        setOnDismissListener(dialog -> disposables.clear());
    }

    /**
     * Sizes the scroll view to the rows, measured with unspecified specs and capped at 300dp, and
     * returns that height plus 60dp. Unlike the menu sheet, no 15dp padding is added. At density
     * 2, rows of 400 px give 400 px and a peek of 520 px, while rows of 700 px give 600 px and 720
     * px. The scroll view's layout params change as a side effect.
     */
    private int computeHeight(Context context, FrameLayout sheet) {
        LinearLayout container = (LinearLayout) sheet.findViewById(R.id.menu_container);
        ScrollView scrollView = (ScrollView) container.getParent();
        container.measure(0, 0);
        int height = container.getMeasuredHeight();

        int maxHeight = DensityUtils.dpToPx(context, 300.0F);
        LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        scrollViewParams.height = height < maxHeight ? height : maxHeight;
        scrollView.setLayoutParams(scrollViewParams);

        // Peek height is the list height plus 60dp for the header.
        int peekHeight = scrollViewParams.height + DensityUtils.dpToPx(context, 60.0F);
        return peekHeight;
    }

    private void populate() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(view);

        CardView cardView = (CardView) view.findViewById(R.id.menu_card);
        int color = Color.WHITE;

        // 0 uses the theme-engine color, 1 to 7 use fixed resources, and anything else stays
        // white.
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
        // Here only styles 1 to 4 get the dark divider; style 0 and all other values get the light
        // one.
        switch (themeStyle) {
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
        // Added synchronously before the load starts, so the create row always comes first.
        container.addView(createNewPlaylistItemView(inflater, container));
        disposables.add(
                PlaylistDatabase.loadAllPlaylists()
                        .map(playlists -> {

                            // Runs on the IO scheduler, so blocking on each playlist's song list
                            // stays off the main thread; a source that completes without a value
                            // counts as an empty list.
                            for (Playlist playlist : playlists) {
                                List<Song> songs = playlist.getSongs().blockingFirst(Collections.emptyList());
                                playlist.songCount = songs.size();
                                // Empty playlists get the marker icon "Unknown" and no cover song.
                                // Non-empty ones get their first song as cover, so a three-song
                                // playlist shows a count of 3 and the first song's art.
                                if (songs.isEmpty()) {
                                    playlist.icon = "Unknown";
                                    continue;
                                }
                                playlist.coverSong = songs.get(0);
                            }

                            // Only type 0 playlists become rows, although counts and covers are
                            // computed for all of them.
                            return Stream.of(playlists).filter((Predicate<Playlist>) playlist -> playlist.type == 0).toList();
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(playlists -> {
                            // Skips adding rows when the dialog no longer has a context.
                            if (getContext() == null) {
                                return;
                            }
                            for (int i = 0; i < playlists.size(); i++) {
                                container.addView(createPlaylistItemView(inflater, container, playlists.get(i)));
                            }
                            // Rows were added after the first measurement, so the peek height is
                            // recomputed.
                            expand();
                        }, error -> ThrowableExtension.printStackTrace(error)));
    }

    /**
     * Recomputes only the peek height; the sheet's state is left as it is.
     */
    private void expand() {
        FrameLayout sheet = (FrameLayout) findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
        int peekHeight = computeHeight(getContext(), sheet);
        behavior.setPeekHeight(peekHeight);
    }

    private View createPlaylistItemView(LayoutInflater inflater, ViewGroup parent, final Playlist playlist) {
        View view = inflater.inflate(R.layout.bottom_sheet_playlist_item, parent, false);
        final ImageView icon = (ImageView) view.findViewById(R.id.menu_item_icon);
        TextView title = (TextView) view.findViewById(R.id.menu_item_title);
        final TextView subtitle = (TextView) view.findViewById(R.id.menu_item_subtitle);

        title.setTextColor(textColor);
        subtitle.setTextColor(titleColor);

        title.setText(playlist.name);
        // The favourites playlist is matched by its stored name and shown with a fixed label and
        // icon instead of loaded art.
        if (activity.getString(R.string.my_favourite_title).equals(playlist.name)) {
            title.setText(R.string.my_favourite);
            icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                    darkTheme?
                    R.drawable.ic_my_favourite_blur:
                    R.drawable.ic_my_favourite_white));
        } else {
            Drawable defaultDrawable = AppCompatResources.getDrawable(
                    activity,
                    darkTheme?
                            R.drawable.ic_default_transparent_song_icon:
                            R.drawable.ic_default_song_icon);
            // A non-empty icon string, including the "Unknown" marker set for empty playlists, is
            // the load source; otherwise the cover song is. Both fall back to the default drawable
            // and are scaled to iconSize.
            if (!TextUtils.isEmpty(playlist.icon)) {
                Glide.with(getContext().getApplicationContext()).load(playlist.icon)
                        .asBitmap().centerCrop().placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .override(iconSize, iconSize).into(icon);
            } else {
                Glide.with(getContext().getApplicationContext()).load(playlist.coverSong)
                        .asBitmap().centerCrop().placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .override(iconSize, iconSize).into(icon);
            }
        }
        // Uses the song count computed during the load, formatted as a plural.
        subtitle.setText(MpUtils.getQuantityText(getContext(), R.plurals.Nsongs, playlist.songCount));

        // The add runs on an IO thread; the returned count goes to the toast, and then the sheet
        // closes. An error is only printed, and the sheet stays open.
        view.setOnClickListener(v ->
                Single.fromCallable(() -> PlaylistDatabase.addTracksToPlaylist(playlist.playlistId, paths))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> {
                            MpUtils.showTracksAddedToast(activity, integer);
                            dismiss();
                        }, error -> ThrowableExtension.printStackTrace(error)));

        return view;
    }

    private View createNewPlaylistItemView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.bottom_sheet_playlist_item, parent, false);
        final ImageView icon = (ImageView) view.findViewById(R.id.menu_item_icon);
        TextView title = (TextView) view.findViewById(R.id.menu_item_title);
        TextView subtitle = (TextView) view.findViewById(R.id.menu_item_subtitle);
        subtitle.setVisibility(View.GONE);

        title.setText(getContext().getString(R.string.create_new_playlist));
        title.setTextColor(textColor);
        icon.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                darkTheme ?
                        R.drawable.ic_add_playlist_blur :
                        R.drawable.ic_add_playlist_white));

        view.setOnClickListener(v -> {
            // An ArrayList is passed as it is; any other List is copied, because
            // newInstanceForSongs takes an ArrayList.
            if (paths instanceof ArrayList) {
                CreatePlaylistDialog.newInstanceForSongs((ArrayList<String>) paths)
                        .show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            } else {
                CreatePlaylistDialog.newInstanceForSongs(new ArrayList<>(paths))
                        .show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            }
            // Closes this sheet right after showing the create dialog.
            dismiss();
        });
        return view;
    }

    public static class Builder {
        private final FragmentActivity activity;
        private String title;
        private List<String> paths;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * title and paths must be copied before populate(), which reads title at once and paths
         * when a row is tapped.
         */
        private PlaylistSheet build() {
            PlaylistSheet sheet = new PlaylistSheet(activity);
            sheet.title = title;
            sheet.paths = paths;
            sheet.populate();
            return sheet;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPaths(List<String> paths) {
            this.paths = paths;
            return this;
        }

        /**
         * Each call builds and shows a new sheet, starting a fresh playlist load.
         */
        public PlaylistSheet show() {
            PlaylistSheet sheet = build();
            sheet.show();
            return sheet;
        }
    }

}
