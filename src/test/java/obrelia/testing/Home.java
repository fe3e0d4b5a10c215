/*
 * Test helpers that poll the main screen until it shows what a test needs. tab() switches the view
 * pager and page() returns the top fragment's view, while assertTexts() and click() search the
 * visible view tree. Every wait runs settle(), a short real sleep plus 20 ms of main looper time,
 * so posted layout and adapter work can catch up. find() and collect() skip views that are not
 * shown.
 */
package obrelia.testing;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;

/** Finds and clicks what the home screen and its pages show. */
public final class Home {
    private Home() {
    }

    /** Selects the home tab with this title and returns its page's view. */
    public static View tab(MainActivity main, String title) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        FragmentStatePagerAdapter tabs = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            if (title.contentEquals(tabs.getPageTitle(i))) {
                // Passing false turns off smooth scrolling, so the page switch completes without
                // animation frames.
                pager.setCurrentItem(i, false);
                Fragment page = tabs.getItem(i);
                // The page's view exists only once the pager has attached the fragment, which
                // happens in posted work.
                TestLibrary.waitFor(() -> page.getView() != null);
                return page.getView();
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The view of the page on top of the main screen. */
    public static View page(MainActivity main) {
        // findFragmentById must already return a fragment here; only its view is waited for.
        TestLibrary.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView() != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** Waits until the shown texts of the views with this id under root are the expected ones. */
    public static void assertTexts(Supplier<View> root, int id, String... expected) {
        List<String> want = Arrays.asList(expected);
        List<String> got = new ArrayList<>();
        // The limit is ten seconds of wall time. The loop reads at least once and stops as soon as
        // the lists match. If they never match, the final assertEquals shows both lists.
        long end = System.currentTimeMillis() + 10000;
        do {
            settle();
            got.clear();
            collect(root.get(), id, got);
        } while (!got.equals(want) && System.currentTimeMillis() < end);
        assertEquals(want, got);
    }

    /** Clicks the nearest clickable view around the shown text under root. */
    public static void click(View root, String text) {
        View[] found = {null};
        TestLibrary.waitFor(() -> {
            settle();
            // The assignment inside the lambda keeps the found view, since a lambda cannot assign
            // a local variable.
            return (found[0] = find(root, text)) != null;
        });
        View view = found[0];
        // The text often sits inside a row whose listener is on an ancestor, so the loop climbs
        // the parents until one has click listeners; some ancestor must have one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Runs posted work and lets a frame pass, so lists lay out their rows. */
    public static void settle() {
        try {
            // The real sleep gives other threads time to post their results before the looper
            // runs.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Texts are collected depth first in child order, and only from views that are shown.
     */
    private static void collect(View view, int id, List<String> texts) {
        if (!view.isShown()) return;
        if (view.getId() == id && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }
}
