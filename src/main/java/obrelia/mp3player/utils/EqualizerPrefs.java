/*
 * Singleton wrapper around the private "equalizer" preferences. readFrom is the only writer of the
 * device-derived keys and needs a live Equalizer; until it runs, the getters give their defaults
 * (5 bands, empty strings). The user settings each have a getter and a setter that writes one key
 * with apply. The new value is visible at once to later reads, while the disk write happens in the
 * background.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;

/**
 * The equalizer's stored state. Band count, level range, centre frequencies and the presets come
 * from the device's equalizer effect ({@link #readFrom}); the rest is the user's choice. Lists are
 * kept as strings: levels and frequencies ';'-separated, preset names '|'-separated. Levels are in
 * millibels, frequencies in milliHertz, as the effect gives them.
 */
public class EqualizerPrefs {
    private static EqualizerPrefs instance;
    private final SharedPreferences prefs;

    private EqualizerPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("equalizer", Context.MODE_PRIVATE);
    }

    public static synchronized EqualizerPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new EqualizerPrefs(context);
        }
        return instance;
    }

    /** Keeps what the device's equalizer offers, so the screen can show it without the effect. */
    public void readFrom(Equalizer equalizer) {
        short bands = equalizer.getNumberOfBands();
        short[] range = equalizer.getBandLevelRange();
        StringBuilder frequencies = new StringBuilder();
        for (short band = 0; band < bands; band++) {
            // A separator goes before every entry but the first; e.g. centre frequencies 60000,
            // 230000 and 910000 give "60000;230000;910000".
            if (band > 0) frequencies.append(';');
            frequencies.append(equalizer.getCenterFreq(band));
        }
        StringBuilder names = new StringBuilder();
        SharedPreferences.Editor editor = prefs.edit();
        short presets = equalizer.getNumberOfPresets();
        // Reading a preset's levels means using it; the levels in force are put back afterwards.
        short[] current = new short[presets > 0 ? bands : 0];
        for (short band = 0; band < current.length; band++) {
            current[band] = equalizer.getBandLevel(band);
        }
        for (short preset = 0; preset < presets; preset++) {
            if (preset > 0) names.append('|');
            names.append(equalizer.getPresetName(preset));
            // Key preset_bands_<n> uses the device's 0-based preset index, so preset 0 is stored
            // under preset_bands_0 and corresponds to selection 1 in getSelectedPreset.
            equalizer.usePreset(preset);
            StringBuilder levels = new StringBuilder();
            for (short band = 0; band < bands; band++) {
                if (band > 0) levels.append(';');
                levels.append(equalizer.getBandLevel(band));
            }
            editor.putString("preset_bands_" + preset, levels.toString());
        }
        // Puts the snapshot levels back only after every preset has been read.
        for (short band = 0; band < current.length; band++) {
            equalizer.setBandLevel(band, current[band]);
        }
        // A single apply, so all device data lands together; the range is min;max in millibels,
        // e.g. "-1500;1500".
        editor.putInt("band_count", bands)
                .putString("band_range", range[0] + ";" + range[1])
                .putString("frequencies", frequencies.toString())
                .putString("preset_names", names.toString())
                .apply();
    }

    public int getBandCount() {
        // 5 is only the fallback before readFrom has stored the real count.
        return prefs.getInt("band_count", 5);
    }

    public String getBandRange() {
        // Empty until readFrom has run, so a caller must handle "" before splitting on ';'.
        return prefs.getString("band_range", "");
    }

    public String getFrequencies() {
        return prefs.getString("frequencies", "");
    }

    public String getPresetNames() {
        return prefs.getString("preset_names", "");
    }

    public String getPresetBands(int preset) {
        // Takes the device's 0-based preset index, not the selection number from
        // getSelectedPreset, which is shifted by one.
        return prefs.getString("preset_bands_" + preset, "");
    }

    public String getCustomBands() {
        // Empty until custom bands have first been saved.
        return prefs.getString("custom_bands", "");
    }

    public void setCustomBands(String bands) {
        prefs.edit().putString("custom_bands", bands).apply();
    }

    /** 0 is the custom bands, n is the device's preset n - 1. */
    public int getSelectedPreset() {
        return prefs.getInt("selected_preset", 0);
    }

    public void setSelectedPreset(int preset) {
        prefs.edit().putInt("selected_preset", preset).apply();
    }

    public boolean isEnabled() {
        // Off until the user turns it on.
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    /** 0..1000, the bass boost effect's strength. */
    public int getBassBoost() {
        return prefs.getInt("bass_boost", 0);
    }

    public void setBassBoost(int strength) {
        prefs.edit().putInt("bass_boost", strength).apply();
    }

    /** 0..1000, the virtualizer effect's strength. */
    public int getVirtualizer() {
        return prefs.getInt("virtualizer", 0);
    }

    public void setVirtualizer(int strength) {
        prefs.edit().putInt("virtualizer", strength).apply();
    }

    /** An index into R.array.preset_reverb, which follows PresetReverb's presets (0 is none). */
    public int getReverbPreset() {
        return prefs.getInt("reverb_preset", 0);
    }

    public void setReverbPreset(int preset) {
        prefs.edit().putInt("reverb_preset", preset).apply();
    }
}
