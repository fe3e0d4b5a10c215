/*
 * Builds ';'-separated strings for a given band count: one of flat zero levels, and one of
 * frequencies sampled from the five-entry FREQUENCIES table.
 */
package obrelia.mp3player;

/**
 * What the equalizer shows before the device's effect has told its own values: flat band levels
 * and the usual five centre frequencies.
 */
public class DefaultBands {
    private static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

    /** bandCount flat levels (0 mB), ';'-separated. */
    public static String getDefaultBands(int bandCount) {
        StringBuilder bands = new StringBuilder();
        for (int i = 0; i < bandCount; i++) {
            if (i > 0) bands.append(';');
            bands.append(0);
        }
        return bands.toString();
    }

    /** bandCount centre frequencies in milliHertz, ';'-separated, spread as on a five-band device. */
    public static String getDefaultFrequencies(int bandCount) {
        StringBuilder frequencies = new StringBuilder();
        for (int i = 0; i < bandCount; i++) {
            if (i > 0) frequencies.append(';');
            // Index i * 5 / bandCount spreads the table over the bands: 3 bands give indexes 0, 1,
            // 3; 10 bands give 0, 0, 1, 1, 2, 2, 3, 3, 4, 4. The max guards the division and the
            // min guards the top index.
            frequencies.append(FREQUENCIES[Math.min(i * FREQUENCIES.length / Math.max(bandCount, 1), FREQUENCIES.length - 1)]);
        }
        return frequencies.toString();
    }
}
