/*
 * Moves the user between screens in two ways: it swaps fragments inside R.id.fragment_container of
 * an AppCompatActivity, or it builds and starts intents for other activities. The five detail
 * methods share one recipe: choose either a shared-element image transition or fade animations,
 * hide the fragment already in the container, add the new one on top, and push the transaction
 * onto the back stack so Back shows the hidden fragment again. Several intent methods read
 * AppPreferences and turn off launch animations when system animations are disabled. Intents aimed
 * at MainActivity carry an action string plus clear-top and single-top flags. Two lookups map a
 * now-playing style name to a fragment and to an index.
 */
package obrelia.mp3player.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.AlbumDetailFragment;
import obrelia.mp3player.fragments.ArtistDetailFragment;
import obrelia.mp3player.fragments.ArtistDetailFragment2;
import obrelia.mp3player.fragments.DirectoryDetailFragment;
import obrelia.mp3player.fragments.FolderFragment;
import obrelia.mp3player.fragments.HiddenFoldersFragment;
import obrelia.mp3player.fragments.PlaylistDetailFragment;
import obrelia.s10.mp3player.activities.AlbumEditorActivity;
import obrelia.s10.mp3player.activities.EqualizerActivity;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.NowPlayingActivity;
import obrelia.s10.mp3player.activities.PlaylistManageActivity;
import obrelia.s10.mp3player.activities.QueueActivity;
import obrelia.s10.mp3player.activities.ScanActivity;
import obrelia.s10.mp3player.activities.SearchActivity;
import obrelia.s10.mp3player.activities.SettingsActivity;
import obrelia.s10.mp3player.activities.SongTagEditorActivity;
import obrelia.s10.mp3player.activities.SongsMultipleSelectActivity;
import obrelia.s10.mp3player.activities.ThemeColorChooserActivity;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.SimpleItem;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.nowplaying.NowPlaying1Fragment;
import obrelia.s10.mp3player.nowplaying.NowPlaying2Fragment;
import obrelia.s10.mp3player.nowplaying.NowPlaying3Fragment;
import obrelia.s10.mp3player.nowplaying.NowPlaying4Fragment;
import obrelia.s10.mp3player.nowplaying.NowPlaying5Fragment;
import obrelia.s10.mp3player.nowplaying.NowPlaying6Fragment;
import obrelia.s10.mp3player.nowplaying.NowPlaying7Fragment;

import java.io.Serializable;

/**
 * Every member is static and the class keeps no state, so each call depends only on its arguments
 * and the current preferences.
 */
public class NavigationHelper {

    /**
     * The shared-element branch needs three things together: Lollipop or later, a non-null
     * sharePair, and animations enabled in AppPreferences. Otherwise the fragment is built with
     * false and a null transition name and gets fades. The cast to AppCompatActivity and
     * beginTransaction both run outside the try block, so a plain Activity throws
     * ClassCastException to the caller.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showAlbumDetail(Activity activity, AlbumArt album, Pair<View, String> sharePair) {
        // The screen is logged before any fragment work, so it is recorded even when the
        // transaction below fails.
        Analytics.logScreen("\u4e13\u8f91\u8be6\u60c5\u754c\u9762");
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentTransaction fragmentTransaction = act.getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        if (MpUtils.isLollipopOrLater() && sharePair != null &&
                AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            // addSharedElement maps the tapped view to the name sharePair.second. The same name
            // goes to newInstance along with true. The inflated image_transform transition becomes
            // the new fragment's shared-element enter transition.
            Transition transition = TransitionInflater.from(activity).inflateTransition(R.transition.image_transform);
            fragmentTransaction.addSharedElement(sharePair.first, sharePair.second);
            fragment = AlbumDetailFragment.newInstance(album, true, sharePair.second);
            fragment.setSharedElementEnterTransition(transition);
        } else {
            // The four arguments are enter, exit, popEnter and popExit. Using the same fade pair
            // for both directions makes Back look like forward navigation run in reverse.
            fragmentTransaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            fragment = AlbumDetailFragment.newInstance(album, false, null);
        }

        // The current fragment is read before the add, so it is hidden rather than removed. It
        // keeps its state, and popping this back-stack entry reverses the hide and shows it again.
        Fragment current = act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // commit throws IllegalStateException if called after the activity has saved its state.
        // That exception, and any other one from these steps, is printed and swallowed: the caller
        // gets no signal and nothing is committed.
        try {
            if (current != null) {
                fragmentTransaction.hide(current);
            }
            // Using the class simple name as both the fragment tag and the back-stack name lets
            // other code find it with findFragmentByTag or pop back to it by name.
            fragmentTransaction.add(R.id.fragment_container, fragment,
                    AlbumDetailFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(AlbumDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Follows the same flow as showAlbumDetail, but the genre is shown by ArtistDetailFragment2.
     * The fragment is added with no tag and the back-stack entry has a null name, so neither
     * findFragmentByTag nor popBackStack by name can target it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showGenreDetail(Activity activity, NamedItem genre, Pair<View, String> sharePair) {
        Analytics.logScreen("\u6d41\u6d3e\u754c\u9762");
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentTransaction fragmentTransaction = act.getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        if (MpUtils.isLollipopOrLater() && sharePair != null &&
                AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition transition = TransitionInflater.from(activity).inflateTransition(R.transition.image_transform);
            fragmentTransaction.addSharedElement(sharePair.first, sharePair.second);
            fragment = ArtistDetailFragment2.newInstance(genre, true, sharePair.second);
            fragment.setSharedElementEnterTransition(transition);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            fragment = ArtistDetailFragment2.newInstance(genre, false, null);
        }
        Fragment current = act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        try {
            if (current != null) {
                fragmentTransaction.hide(current);
            }
            fragmentTransaction.add(R.id.fragment_container, fragment);
            // A null name still records a back-stack entry, so Back removes this fragment and
            // shows the hidden one.
            fragmentTransaction.addToBackStack((String) null).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Follows the same recipe as showAlbumDetail for an ArtistItem, tagged and named after
     * ArtistDetailFragment.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showArtistDetail(Activity activity, ArtistItem artist, Pair<View, String> sharePair) {
        Analytics.logScreen("\u827a\u672f\u5bb6\u8be6\u60c5\u754c\u9762");
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentTransaction fragmentTransaction = act.getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        if (MpUtils.isLollipopOrLater() && sharePair != null &&
                AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition transition = TransitionInflater.from(activity).inflateTransition(R.transition.image_transform);
            fragmentTransaction.addSharedElement(sharePair.first, sharePair.second);
            fragment = ArtistDetailFragment.newInstance(artist, true, sharePair.second);
            fragment.setSharedElementEnterTransition(transition);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            fragment = ArtistDetailFragment.newInstance(artist, false, null);
        }
        Fragment current = act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        try {
            if (current != null) {
                fragmentTransaction.hide(current);
            }
            fragmentTransaction.add(R.id.fragment_container, fragment, ArtistDetailFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(ArtistDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Follows the same recipe for a folder passed as a SimpleItem and shown by
     * DirectoryDetailFragment. The animation test reads the same three conditions as the other
     * detail methods.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showFolderDetail(Activity activity, SimpleItem dir, Pair<View, String> sharePair) {
        Analytics.logScreen("\u6587\u4ef6\u5939\u8be6\u60c5\u754c\u9762");
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentTransaction fragmentTransaction = act.getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        if (MpUtils.isLollipopOrLater() && sharePair != null && AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition transition = TransitionInflater.from(activity).inflateTransition(R.transition.image_transform);
            fragmentTransaction.addSharedElement(sharePair.first, sharePair.second);
            fragment = DirectoryDetailFragment.newInstance(dir, true, sharePair.second);
            fragment.setSharedElementEnterTransition(transition);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            fragment = DirectoryDetailFragment.newInstance(dir, false, null);
        }
        Fragment current = act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        try {
            if (current != null) {
                fragmentTransaction.hide(current);
            }
            fragmentTransaction.add(R.id.fragment_container, fragment, DirectoryDetailFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(DirectoryDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Follows the same recipe for a Playlist, tagged and named after PlaylistDetailFragment, so a
     * later call can find or pop it by that name.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showPlaylistDetail(Activity activity, Playlist playlist, Pair<View, String> sharePair) {
        Analytics.logScreen("\u64ad\u653e\u5217\u8868\u8be6\u60c5\u754c\u9762");
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentTransaction fragmentTransaction = act.getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        if (MpUtils.isLollipopOrLater() && sharePair != null && AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition transition = TransitionInflater.from(activity).inflateTransition(R.transition.image_transform);
            fragmentTransaction.addSharedElement(sharePair.first, sharePair.second);
            fragment = PlaylistDetailFragment.newInstance(playlist, true, sharePair.second);
            fragment.setSharedElementEnterTransition(transition);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            fragment = PlaylistDetailFragment.newInstance(playlist, false, null);
        }
        Fragment current = act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        try {
            if (current != null) {
                fragmentTransaction.hide(current);
            }
            fragmentTransaction.add(R.id.fragment_container, fragment, PlaylistDetailFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(PlaylistDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Instead of adding a fragment itself, this hands navigation to MainActivity. With CLEAR_TOP
     * plus SINGLE_TOP, a MainActivity already in the task is kept, the activities above it are
     * closed, and it gets the intent through onNewIntent. The intent carries action
     * navigate_artist and the artist under Extra_Artist.
     */
    public static void navigateArtist(Context context, ArtistItem artist) {
        Intent target = new Intent(context, MainActivity.class);
        target.setAction("navigate_artist");
        Bundle b = new Bundle();
        // putSerializable compiles here only because ArtistItem is Serializable. The Bundle is
        // then merged into the intent's extras.
        b.putSerializable("Extra_Artist", artist);
        target.putExtras(b);
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(target);
    }

    /**
     * Uses the same MainActivity routing as navigateArtist. Here the key is album and the value
     * goes straight in with putExtra, so the receiver must read it under that key rather than
     * Extra_Artist.
     */
    public static void navigateAlbum(Context context, AlbumArt album) {
        Intent target = new Intent(context, MainActivity.class);
        target.setAction("navigate_album");
        target.putExtra("album", album);
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(target);
    }

    public static void openNowPlaying(Activity activity, boolean playbackFailed) {
        Intent target = new Intent(activity, NowPlayingActivity.class);
        // setFlags replaces all flags, which is harmless here because the new intent has none yet.
        if(!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            target.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivity(target);
        // overridePendingTransition must follow startActivity to apply to this launch. It uses
        // activity_bottom_in for the incoming screen and activity_half_fade for the outgoing one.
        activity.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_half_fade);
    }

    /**
     * The intent is returned, not started, so the caller chooses how to launch it. It uses the
     * same clear-top and single-top routing to MainActivity as navigateArtist, with action
     * navigate_nowplaying and no extras.
     */
    public static Intent nowPlayingIntent(Context context) {
        Intent target = new Intent(context, MainActivity.class);
        target.setAction("navigate_nowplaying");
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return target;
    }

    public static Intent queueIntent(Context context) {
        return new Intent(context, QueueActivity.class);
    }

    /**
     * The flag is set before the action; setAction does not touch flags, so the order does not
     * matter. The action string is the only payload, and no extras are added.
     */
    public static void openSettings(Activity activity) {
        Intent target = new Intent(activity, SettingsActivity.class);
        if(!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            target.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        target.setAction("navigate_settings");
        activity.startActivity(target);
    }

    /**
     * Follows the same pattern as openSettings, with ThemeColorChooserActivity and action
     * navigate_themes.
     */
    public static void openThemeChooser(Activity activity) {
        Intent target = new Intent(activity, ThemeColorChooserActivity.class);
        if(!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            target.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        target.setAction("navigate_themes");
        activity.startActivity(target);
    }

    /**
     * Follows the same pattern again, with SearchActivity and action navigate_search.
     */
    public static void openSearch(Activity activity) {
        Intent target = new Intent(activity, SearchActivity.class);
        if(!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            target.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        target.setAction("navigate_search");
        activity.startActivity(target);
    }

    /**
     * Follows the same pattern, with EqualizerActivity and action navigate_equalizer.
     */
    public static void openEqualizer(Activity activity) {
        Intent target = new Intent(activity, EqualizerActivity.class);
        if(!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            target.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        target.setAction("navigate_equalizer");
        activity.startActivity(target);
    }

    /**
     * Builds the intent but does not start it. The caller's which value travels under
     * style_selector_what next to the settings_style_selector action. The no-animation flag is
     * decided now from the current preferences, not when the intent is later launched.
     */
    public static Intent settingsStyleIntent(Activity activity, String which) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        if(!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.setAction("settings_style_selector");
        intent.putExtra("style_selector_what", which);
        return intent;
    }

    /**
     * Returns a new fragment instance on every call. A switch on a null String throws
     * NullPointerException. Any unknown name falls back to NowPlaying7Fragment, the same result as
     * timber7.
     */
    public static Fragment nowPlayingFragment(String name) {
        switch (name) {
            case "timber1":
                return new NowPlaying1Fragment();
            case "timber2":
                return new NowPlaying2Fragment();
            case "timber3":
                return new NowPlaying3Fragment();
            case "timber4":
                return new NowPlaying4Fragment();
            case "timber5":
                return new NowPlaying5Fragment();
            case "timber6":
                return new NowPlaying6Fragment();
            case "timber7":
                return new NowPlaying7Fragment();
        }
        return new NowPlaying7Fragment();
    }

    /**
     * The index is not the digit in the name: timber1 to timber6 give 1 to 6, and timber7 gives 0.
     * An unknown name returns 2, the index of timber2, while nowPlayingFragment gives
     * NowPlaying7Fragment for that name; for example "foo" yields index 2 alongside a
     * NowPlaying7Fragment. A null name throws NullPointerException.
     */
    public static int nowPlayingIndex(String name) {
        switch (name) {
            case "timber1":
                return 1;
            case "timber2":
                return 2;
            case "timber3":
                return 3;
            case "timber4":
                return 4;
            case "timber5":
                return 5;
            case "timber6":
                return 6;
            case "timber7":
                return 0;
        }
        return 2;
    }

    /**
     * Adds a fresh FolderFragment over whatever is current and pushes it, with no custom animation
     * or shared element. Calling it while a FolderFragment is already showing stacks another
     * instance and another back-stack entry.
     */
    public static void showHomeFragment(Activity activity) {
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentManager fragmentManager = act.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FolderFragment newFragment = new FolderFragment();

        Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);

        try {
            if (current != null) {
                fragmentTransaction.hide(current);
            }
            fragmentTransaction.add(R.id.fragment_container, newFragment, newFragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(newFragment.getClass().getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Logs the screen, then starts the intent built by SongTagEditorActivity.createIntent, which
     * decides the extras for the song.
     */
    public static void openSongTagEditor(Context context, Song song) {
        Analytics.logScreen("\u6b4c\u66f2Tag\u7f16\u8f91\u754c\u9762");
        Intent intent = SongTagEditorActivity.createIntent(context, song);
        context.startActivity(intent);
    }

    public static void openScanMusic(Activity activity) {
        Analytics.logScreen("Scan Music\u754c\u9762");
        Intent intent = new Intent(activity, ScanActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The source is stored as a Serializable extra under ArgSource. SongsMultipleSelectActivity
     * has to read it with that key.
     */
    public static void openMultipleSelect(Activity activity, Serializable source) {
        Intent intent = new Intent(activity, SongsMultipleSelectActivity.class);
        intent.putExtra("ArgSource", source);
        activity.startActivity(intent);
    }

    /**
     * Uses the same hide, add and push steps as showHomeFragment, but with HiddenFoldersFragment,
     * tagged and named by its simple class name.
     */
    public static void showLibraryFragment(Activity activity) {
        AppCompatActivity act = (AppCompatActivity) activity;
        FragmentManager fragmentManager = act.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        HiddenFoldersFragment newFragment = new HiddenFoldersFragment();

        Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
        try {
            if (current != null) {
                fragmentTransaction.hide(current);
            }
            fragmentTransaction.add(R.id.fragment_container, newFragment, newFragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(newFragment.getClass().getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    public static void openPlaylistManage(FragmentActivity activity) {
        Intent intent = new Intent(activity, PlaylistManageActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Logs the screen, then starts the intent that AlbumEditorActivity.newIntent builds for the
     * album.
     */
    public static void openAlbumEditor(Context context, AlbumArt album) {
        Analytics.logScreen("\u4e13\u8f91\u7f16\u8f91\u754c\u9762");
        Intent intent = AlbumEditorActivity.newIntent(context, album);
        context.startActivity(intent);
    }
}
