/*
 * Checks that the library song list follows the two ignore settings and excluded folders. Four
 * songs are scanned: three in one folder with 70, 30 and 5 seconds of audio, and a 70-second one
 * in another folder. Each change is applied as the app does it, through preferences and the scan
 * filter subject. expect then polls the title list until it matches.
 */
package obrelia.s10.mp3player.repository;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import obrelia.mp3player.provider.ExcludeStore;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void getSongsAppliesIgnoreSettingsAndExcludedFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File lib = new File(TestLibrary.musicDir(), "Lib"), excluded = new File(TestLibrary.musicDir(), "Excluded");
        TestLibrary.scan(Arrays.asList(
                TestLibrary.writeSong(new File(lib, "long.wav"), 70, "Long", "A", "B", "G", 1),
                // 30 s of 8 kHz 8-bit audio: short but 240 KB; 5 s: 40 KB, under the 50 KB limit.
                TestLibrary.writeSong(new File(lib, "short.wav"), 30, "Short", "A", "B", "G", 2),
                TestLibrary.writeSong(new File(lib, "tiny.wav"), 5, "Tiny", "A", "B", "G", 3),
                TestLibrary.writeSong(new File(excluded, "other.wav"), 70, "Other", "A", "B", "G", 4)));
        expect("[Long, Other, Short, Tiny]");

        setIgnore(false, true);
        // Ignoring short songs drops Short at 30 s and Tiny at 5 s, while Long and Other at 70 s
        // stay.
        expect("[Long, Other]");
        setIgnore(true, false);
        // Ignoring small files drops only Tiny at 40 KB; Short is 240 KB and stays.
        expect("[Long, Other, Short]");

        setIgnore(false, false);
        // Excluding the folder by its path removes only Other, and removing the exclusion below
        // brings it back.
        ExcludeStore.getInstance().add(app, new InclExclItem(excluded.getPath(), ExcludeStore.TYPE_EXCLUDE));
        expect("[Long, Short, Tiny]");
        ExcludeStore.getInstance().removeExclude(app, excluded.getPath());
        expect("[Long, Other, Short, Tiny]");
    }

    /** As the scan screen saves its two checkboxes. */
    private static void setIgnore(boolean smallFiles, boolean shortSongs) {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setIgnoreShortFile(smallFiles);
        prefs.setIgnoreShortSong(shortSongs);
        // The pair is emitted as small files first, then short songs, matching the two setters
        // above.
        PlayerBroadcasts.scanFilterSubject.onNext(Pair.create(smallFiles, shortSongs));
    }

    private static void expect(String titles) {
        // Polls instead of checking once, because the list updates asynchronously after each
        // change; the expected text is the list's string form in title order.
        TestLibrary.awaitEquals(titles, () -> TestLibrary.names(DataManager.getInstance().getSongs(), s -> s.title));
    }
}
