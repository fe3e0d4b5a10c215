/*
 * Builds the audio library that the player tests scan. standard() writes each SONGS row as an
 * 8-bit mono PCM WAV of the given length, tags it with jaudiotagger and tells Robolectric's
 * MediaPlayer its duration. It then scans the files through MediaScanner against a registered
 * MediaProvider, syncs the app's library and blocks until DataManager lists every song. waitFor()
 * is the polling loop the other helpers build on: it advances the main looper's clock and sleeps
 * in 10 ms steps, so both delayed messages and other threads make progress. scan() must come
 * before scanMore(), which reuses its provider.
 */
package obrelia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.providers.media.MediaProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import obrelia.mp3player.utils.MediaLibrarySync;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.scanner.MediaScanner;

/**
 * A music library for tests: real tagged audio files (PCM WAV, tags written with jaudiotagger),
 * scanned through the host's media provider stand-in and synced into the app's library, as the
 * scan screen does. Robolectric's MediaPlayer is told each file's duration (the host's part).
 */
public final class TestLibrary {
    /** Title, artist, album, genre, track number and seconds of the standard songs. */
    public static final Object[][] SONGS = {
            {"Alpha", "Artist X", "Album One", "Rock", 1, 70},
            {"Bravo", "Artist X", "Album One", "Rock", 2, 75},
            {"Charlie", "Artist Y", "Album Two", "Jazz", 1, 80},
            {"Delta", "Artist Y", "Album Two", "Jazz", 2, 65},
    };

    private TestLibrary() {
    }

    /** The music folder of this test's app. */
    public static File musicDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music");
    }

    /** Writes the standard songs into musicDir()/Library, scans them and returns the library's songs. */
    public static List<Song> standard() throws Exception {
        File dir = new File(musicDir(), "Library");
        List<File> files = new ArrayList<>();
        for (Object[] s : SONGS) {
            // File names are the lowercased title, so Alpha becomes alpha.wav.
            File file = new File(dir, ((String) s[0]).toLowerCase() + ".wav");
            writeSong(file, (Integer) s[5], (String) s[0], (String) s[1], (String) s[2], (String) s[3], (Integer) s[4]);
            files.add(file);
        }
        scan(files);
        // The stream may emit lists before every file is synced. Only a list with at least as many
        // songs as SONGS (four) is taken, and the wait lasts at most 20 seconds.
        return DataManager.getInstance().getSongs().filter(list -> list.size() >= SONGS.length)
                .timeout(20, TimeUnit.SECONDS).blockingFirst();
    }

    /** A tagged mono 8 kHz WAV file of the given length. */
    public static File writeSong(File file, int seconds, String title, String artist, String album,
                                 String genre, int track) throws Exception {
        file.getParentFile().mkdirs();
        int rate = 8000;
        // One byte per sample at 8000 Hz, so a 70-second song has 560000 samples and a data chunk
        // of that many bytes.
        int samples = rate * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size counts what follows this field: 4 bytes for WAVE, 24 for the fmt chunk
            // and 8 for the data header, plus the samples. For 70 s that is 560036.
            le(out, 36 + samples, 4);
            out.writeBytes("WAVEfmt ");
            // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, the sample rate, a byte rate
            // equal to the rate because each frame is one byte, block align 1 and 8 bits per
            // sample.
            le(out, 16, 4);
            le(out, 1, 2);
            le(out, 1, 2);
            le(out, rate, 4);
            le(out, rate, 4);
            le(out, 1, 2);
            le(out, 8, 2);
            out.writeBytes("data");
            le(out, samples, 4);
            byte[] pcm = new byte[samples];
            for (int i = 0; i < samples; i++) {
                // Unsigned 8-bit samples are centred on 128 and swing by 60, so they stay within
                // 68 to 188; one sine period is about 63 samples.
                pcm[i] = (byte) (128 + 60 * Math.sin(i / 10.0));
            }
            out.write(pcm);
        }
        // Tags are added after the raw file is closed. jaudiotagger reads the file back, creates a
        // default tag if there is none, and commit writes the tag into the file.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.GENRE, genre);
        tag.setField(FieldKey.TRACK, String.valueOf(track));
        audio.commit();
        // The length is registered in milliseconds under the file's path, 70000 for a 70-second
        // song, so a player opened on that path reports it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    /** Registers the host's media provider, scans the files and syncs the app's library. */
    public static void scan(List<File> files) {
        // Registers the provider under the authority media, so content resolver calls reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        scanMore(files);
    }

    /** Scans more files into the library that scan() began, keeping its media provider. */
    public static void scanMore(List<File> files) {
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        // A one-element array, because the anonymous listener cannot assign a local variable.
        final boolean[] finished = {false};
        MediaScanner.start(paths, new ArrayList<>(), false, false, new MediaScanner.ScanListener() {
            @Override
            public void onFileScanned(String path) {
            }

            @Override
            public void onFinished() {
                finished[0] = true;
            }
        });
        // Runs the main looper until onFinished has set the flag; the library is synced only after
        // that.
        waitFor(() -> finished[0]);
        MediaLibrarySync.sync(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper, its clock moving on 10 ms a round so that delayed messages come due,
     * until the condition holds, for at most thirty seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Measured in wall time, so the limit is thirty real seconds whatever the looper's clock
        // says.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each round advances the looper's clock by 10 ms and runs what has come due, then
            // sleeps 10 ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits (as waitFor) until the text equals the expected one, then asserts it. */
    public static void awaitEquals(String expected, java.util.function.Supplier<String> actual) {
        try {
            // On timeout the assertion is repeated with the current value, so the failure shows
            // the expected and actual text instead of only timed out waiting.
            waitFor(() -> expected.equals(actual.get()));
        } catch (AssertionError timedOut) {
            org.junit.Assert.assertEquals(expected, actual.get());
        }
    }

    /** The sorted names the items of a library list (first value of the stream) give. */
    public static <T> String names(io.reactivex.Observable<List<T>> list,
                                   java.util.function.Function<T, String> name) {
        // A TreeSet sorts the names and drops duplicates, and its toString gives the bracketed,
        // comma-separated form.
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        // Only the stream's first list is read, within five seconds.
        for (T item : list.timeout(5, TimeUnit.SECONDS).blockingFirst()) {
            names.add(name.apply(item));
        }
        return names.toString();
    }

    private static void le(DataOutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            // Low byte first: le(out, 8000, 4) writes 0x40, 0x1F, 0, 0.
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
