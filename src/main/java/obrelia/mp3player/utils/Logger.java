/*
 * A lazily created singleton that needs getInstance(Context) once. Until then, error still writes
 * to logcat but puts nothing in the file. Each file line is written under the instance lock, and
 * the file is opened and closed for every line.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs errors to logcat and keeps a small log file of notable events in the app's files folder.
 */
public class Logger {

    private static final String FILE_NAME = "app_log.txt";
    /**
     * 256 KB, checked before each write, so the file can end a little above this size.
     */
    private static final long MAX_SIZE = 256 * 1024;

    private static Logger instance;

    private final File file;

    private Logger(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
    }

    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The logger made by getInstance(Context), or null before that.
     */
    public static synchronized Logger getInstance() {
        return instance;
    }

    /**
     * Appends a timestamped line to the log file. The file starts over once it grows past 256 KB.
     */
    public synchronized void log(String message) {
        Log.d("Logger", message);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // At the limit the writer truncates instead of appending, so all old lines go at once;
        // e.g. at 262144 bytes the next line starts a fresh file.
        boolean append = file.length() < MAX_SIZE;
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.e("Logger", "Error writing log file", e);
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        Logger logger = getInstance();
        if (logger != null) {
            // The throwable goes in through its toString, which is class and message without the
            // stack trace.
            logger.log(tag + ": " + message + ": " + throwable);
        }
    }
}
