/*
 * Returns -1, 0 or 1 by comparing, not by subtracting, so a large difference cannot overflow an
 * int.
 */
package obrelia.mp3player.utils;

/**
 * Ascending comparison of two long values (play times, counts).
 */
public class LongComparator {

    public static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
