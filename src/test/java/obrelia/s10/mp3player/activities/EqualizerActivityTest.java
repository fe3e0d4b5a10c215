/*
 * Drives the equalizer screen against the music service's live audio effects, then recreates the
 * screen to check that what was set is shown again. The test starts playback and takes the
 * service's Equalizer by reflection. It gives that equalizer a level range and one preset, stores
 * the preset's band levels in EqualizerPrefs, and zeroes the live bands. The user actions follow:
 * enabling, picking the preset, moving a band, tapping the bass arc and choosing a reverb. Each is
 * checked by polling until its value reaches the service's BassBoost, PresetReverb or Equalizer.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSeekBar;

import obrelia.mp3player.MusicService;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.EqualizerPrefs;
import obrelia.s10.mp3player.widgets.SeekArc;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    @Test
    public void changesReachThePlayingSessionAndSurviveARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerApp.playAll(PlayerApp.start());
        MusicService service = PlayerApp.service.get();
        // The device's equalizer offers -15..+15 dB and a preset "Bass"; Robolectric's offers
        // neither, so they are set on it as a device has them.
        Equalizer equalizer = ReflectionHelpers.getField(service, "equalizer");
        // setParameter is not public on Equalizer, so the helper below calls AudioEffect's
        // version; band levels are in millibels, so -1500..1500 is the -15..+15 dB range.
        setParameter(equalizer, Equalizer.PARAM_LEVEL_RANGE, new short[]{-1500, 1500});
        setParameter(equalizer, Equalizer.PARAM_GET_NUM_OF_PRESETS, new short[]{1});
        // The equalizer's preset count and name fields are set as well as the effect parameter, so
        // every read of the presets sees one preset named Bass.
        ReflectionHelpers.setField(equalizer, "mNumPresets", 1);
        ReflectionHelpers.setField(equalizer, "mPresetNames", new String[]{"Bass"});
        // One level per band in millibels (+6 dB, +3 dB, then flat); band 1's 300 is what the
        // preset tab step waits for.
        short[] bassPreset = {600, 300, 0, 0, 0};
        for (short i = 0; i < bassPreset.length; i++) {
            equalizer.setBandLevel(i, bassPreset[i]);
        }
        // The prefs take the equalizer's state while its bands hold the Bass levels; the bands are
        // zeroed afterwards, so a band 1 level of 300 seen later can only come back through the
        // screen.
        EqualizerPrefs.getInstance(app).readFrom(equalizer);
        for (short i = 0; i < bassPreset.length; i++) {
            equalizer.setBandLevel(i, (short) 0);
        }

        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity screen = controller.get();
        // actionCheckBox is set up after setup() returns, so the test polls until it exists before
        // reading or checking it.
        TestLibrary.waitFor(() -> screen.actionCheckBox != null);
        // the preset tabs' half-white labels sit on a dark bar; while off, the mask covers the bands
        assertTrue(ColorUtils.calculateLuminance(((ColorDrawable) screen.lt_equalizer_preset_tab.getBackground()).getColor()) < 0.3);
        View bands = screen.findViewById(R.id.ll_fragment_equalizer);
        // Positive heights show that layout ran, and equal heights show that the mask covers
        // exactly the band area.
        assertTrue(screen.v_activity_mask.isShown() && bands.getHeight() > 0 && screen.v_activity_mask.getHeight() == bands.getHeight());
        ((CheckBox) screen.actionCheckBox).setChecked(true);

        // the preset tab sets its bands on the session
        screen.lt_equalizer_preset_tab.getTabAt(1).select();
        // Tab 1 carries the stored preset; band 1 had been zeroed, so reaching 300 proves the
        // screen applied it.
        TestLibrary.waitFor(() -> equalizer.getBandLevel((short) 1) == 300);

        // the first band, moved by the user to the top of its range
        SeekBar band = screen.bandSeekBars[0];
        ShadowSeekBar bar = shadowOf(band);
        // setProgress alone reports fromUser as false, so the listener is called again with true,
        // as a drag would.
        band.setProgress(band.getMax());
        bar.getOnSeekBarChangeListener().onProgressChanged(band, band.getMax(), true);
        EqualizerPrefs prefs = EqualizerPrefs.getInstance(app);
        // Band 0 is written first in the stored custom bands, so the string starting with maxLevel
        // means the moved band was saved.
        TestLibrary.waitFor(() -> prefs.getCustomBands().startsWith(String.valueOf(screen.maxLevel)));

        // bass boost: a touch on the arc's right side; reverb: the third preset
        SeekArc bass = screen.findViewById(R.id.sa_bass);
        long now = SystemClock.uptimeMillis();
        // The point is at the arc view's full width and half its height, its right edge. DOWN and
        // UP at the same instant make a tap rather than a drag.
        bass.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bass.getWidth(), bass.getHeight() / 2f, 0));
        bass.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bass.getWidth(), bass.getHeight() / 2f, 0));
        ((AppCompatSpinner) screen.findViewById(R.id.sp_preset_reverb)).setSelection(2);
        // The exact progress a touch point maps to is not fixed here; the test only needs it to be
        // above zero and then matched on the service and after recreation.
        int strength = bass.getProgress();
        assertTrue(strength > 0);

        // the effects on the playing session
        BassBoost bassBoost = ReflectionHelpers.getField(service, "bassBoost");
        PresetReverb reverb = ReflectionHelpers.getField(service, "reverb");
        TestLibrary.waitFor(() -> {
            try {
                return equalizer.getBandLevel((short) 0) == screen.maxLevel
                        && bassBoost.getRoundedStrength() == strength && reverb.getPreset() == 2;
            } catch (RuntimeException notSetYet) { // Robolectric's effects answer unset levels so
                return false;
            }
        });
        // Ticking actionCheckBox earlier is what turns the effect on.
        assertTrue(equalizer.getEnabled());

        // the screen, made again, shows what was set
        EqualizerActivity again = controller.recreate().get();
        TestLibrary.waitFor(() -> again.actionCheckBox != null && again.actionCheckBox.isChecked());
        assertEquals(again.bandSeekBars[0].getMax(), again.bandSeekBars[0].getProgress());
        assertEquals(strength, ((SeekArc) again.findViewById(R.id.sa_bass)).getProgress());
        assertEquals(2, ((AppCompatSpinner) again.findViewById(R.id.sp_preset_reverb)).getSelectedItemPosition());
    }

    /**
     * Reflection names AudioEffect as the declaring class so the setParameter(int[], short[])
     * overload is found; the parameter id travels as a one-element int array.
     */
    private static void setParameter(Equalizer equalizer, int parameter, short[] value) {
        ReflectionHelpers.callInstanceMethod(AudioEffect.class, equalizer, "setParameter",
                ReflectionHelpers.ClassParameter.from(int[].class, new int[]{parameter}),
                ReflectionHelpers.ClassParameter.from(short[].class, value));
    }
}
