/*
 * Formats durations from localized resource templates, turns ints into uppercase hex and compares
 * strings with null handled. formatDuration reuses one static StringBuilder and Formatter for
 * every call, clearing the builder first, and picks the short or long template by whether the
 * value reaches an hour.
 */
package obrelia.mp3player.utils;

import android.content.Context;

import obrelia.mp3player.R;

import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormatUtils {
    /**
     * Backing buffer of the shared formatter; Formatter appends into it, so it must be emptied
     * before each use or every result would carry all earlier output in front of it.
     */
    private static StringBuilder builder = new StringBuilder();
    private static Formatter formatter = new Formatter(builder, Locale.getDefault());
    private static Pattern titlePattern = Pattern.compile("^(?i)\\s*(?:the |an |a )|(?:, the|, an|, a)\\s*$|[\\[\\]()!?.,\']");

    public static String formatDuration(Context context, long seconds) {
        builder.setLength(0);

        // Below 3600 seconds the short template is used, at 3600 and above the long one; e.g. 3599
        // is short and 3600 is long.
        return (seconds < 3600) ?
                formatShortDuration(context, seconds) :
                formatLongDuration(context, seconds);
    }

    private static String formatLongDuration(Context context, long seconds) {
        return formatWithTemplate(context.getString(R.string.durationformatlong), seconds);
    }

    private static String formatShortDuration(Context context, long seconds) {
        return formatWithTemplate(context.getString(R.string.durationformatshort), seconds);
    }

    private static String formatWithTemplate(String template, long seconds) {
        // Arguments in order: whole hours, total minutes, minutes within the hour, total seconds,
        // seconds within the minute; a template picks what it needs by position. For 3725 seconds
        // these are 1, 62, 2, 3725, 5.
        return formatter
                .format(template, seconds/3600, seconds/60, (seconds/60)%60, seconds, seconds%60)
                .toString();

    }

    public static String toHex(int value){
        // Negative values come out as eight hex digits of their two's-complement form, e.g. -1
        // gives "FFFFFFFF" and 255 gives "FF".
        return Integer.toHexString(value).toUpperCase();
    }

    public static boolean sameText(String a, String b){
        // Two nulls count as equal; exactly one null counts as different.
        if(a == null && b == null) return true;
        if(a != null) return a.equals(b);
        return false;
    }

}
