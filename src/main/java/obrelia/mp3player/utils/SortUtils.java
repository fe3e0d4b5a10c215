package obrelia.mp3player.utils;

/**
 * Ascending comparison of sort keys, for Comparator lambdas.
 */
public class SortUtils {

    public static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
