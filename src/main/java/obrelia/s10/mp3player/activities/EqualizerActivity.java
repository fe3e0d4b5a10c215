/*
 * Hosts the equalizer screen: a preset tab bar, five vertical band seek bars, bass-boost and
 * virtualizer arcs, a reverb spinner and an enable check box in the action bar. Every control
 * writes its value into EqualizerPrefs first. It then queues a numbered message on
 * ActivityHandler, which runs the matching MusicController apply call on BackgroundExecutor. Band
 * values are stored as ';'-joined level strings, and a seek bar's progress is its level minus
 * minLevel. Preset index 0 is the custom band set, and index n is stored preset n-1. onCreate
 * finds and builds the views; the deferred task from onCreateOptionsMenu then syncs the check box
 * and loads every widget from the stored values.
 */
package obrelia.s10.mp3player.activities;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import obrelia.mp3player.DefaultBands;
import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.EqualizerPrefs;
import obrelia.mp3player.utils.Logger;
import obrelia.s10.mp3player.widgets.SeekArc;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EqualizerActivity extends BaseNoThemeActivity implements
        TabLayout.OnTabSelectedListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekArc.OnSeekArcChangeListener {

    /**
     * Tab 0 is the custom preset and tab n shows the n-th name from the stored preset names, so
     * the count is the number of names plus one.
     */
    TabLayout lt_equalizer_preset_tab;
    AppCompatSpinner sp_reverb_select;
    Toolbar toolbar;
    private ViewGroup lt_musei_equalizer;
    SeekArc s_base;
    SeekArc s_vitualizer;
    View v_activity_mask;
    /**
     * Band level bounds copied from getBandRange in refreshBands; a seek bar's progress is its
     * level minus minLevel.
     */
    int minLevel, maxLevel;

    private EqualizerPrefs eqPreferences;
    private int bandNum;
    /**
     * Carries the apply messages to the player; it holds this activity only weakly.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    CheckBox actionCheckBox = null;

    /**
     * One slot per entry of bandLayoutIds; a slot stays null when that layout is not found or its
     * index is not below bandNum.
     */
    VerticalSeekBar[] bandSeekBars = new VerticalSeekBar[5];
    TextView[] bandFrequencyTextViews = new TextView[5];
    /**
     * Index 0 shows the minimum level and index 1 the maximum, both divided by 100.
     */
    TextView[] frequencyTextViews = new TextView[2];

    /**
     * Mirrors the last index passed to selectPreset; the band stream reads it to decide whether to
     * copy the bands to custom first.
     */
    int mSelectedPreset = 0;

    int[] bandLayoutIds = {R.id.ly_seek_bar1, R.id.ly_seek_bar2, R.id.ly_seek_bar3, R.id.ly_seek_bar4, R.id.ly_seek_bar5};
    int[] frequencyLabelIds = {R.string.freq_1, R.string.freq_2, R.string.freq_3, R.string.freq_4, R.string.freq_5};

    // Tab selections are ignored until the check box has been synced
    private boolean mEqInitialized = false;
    /**
     * Reused by format, which clears it before each call so a label costs no new builder.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    /**
     * Holds the band seek-bar subscriptions so onDestroy can clear them all.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and views inflate with it.
        setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.equalizer_status_bar_color));
        }

        // With no window background, only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.activity_equalizer);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.ENGLISH);

        eqPreferences = EqualizerPrefs.getInstance(this);
        // Read before the views are built because setupBandViews wires up only the first bandNum
        // bands.
        bandNum = eqPreferences.getBandCount();

        // Must come first: it assigns the view fields, including toolbar, that
        // disconnectFromPlayer and setSupportActionBar use.
        connectToPlayer();
        disconnectFromPlayer();

        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs only on the back button; the toolbar home item calls finish() without reporting.
        reportUsageStats();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void reportUsageStats() {
        boolean enabled = eqPreferences.isEnabled();
        Analytics2.trackEvent(this, "均衡器使用情况", enabled ? "开启" : "关闭");
        if (!enabled) {
            return;
        }

        String presetName = "";
        // The stored preset is tab-based, so subtracting 1 maps it to the preset name list, and -1
        // stands for the custom set. Example: stored 2 gives index 1, the second name split from
        // the '|'-joined string.
        int selectedPresetIndex = eqPreferences.getSelectedPreset() - 1;
        if (selectedPresetIndex < 0) {
            presetName = "Custom";
        } else {
            String presetNames = eqPreferences.getPresetNames();
            if (!TextUtils.isEmpty(presetNames)) {
                String[] split = presetNames.split("\\|");
                presetName = split[selectedPresetIndex];
            }
        }

        Analytics2.trackEvent(this, "均衡器使用情况/均衡类型", presetName);
        int reverbPreset = eqPreferences.getReverbPreset();
        // The stored reverb value is used as an index into this same string array, which is also
        // the spinner's item list.
        List<String> presetReverb = Arrays.asList(getResources().getStringArray(R.array.preset_reverb));
        Analytics2.trackEvent(this, "均衡器使用情况/Reverb", presetReverb.get(reverbPreset));
        Analytics2.trackEvent(this, "均衡器使用情况/Bassboost", eqPreferences.getBassBoost() + "");
        Analytics2.trackEvent(this, "均衡器使用情况/Virtualizer", eqPreferences.getVirtualizer() + "");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Finds the views and tints them for the default theme
     */
    protected void connectToPlayer() {
        lt_equalizer_preset_tab = findViewById(R.id.tl_equalizer_title);
        lt_musei_equalizer = findViewById(R.id.ll_fragment_equalizer);
        s_base = findViewById(R.id.sa_bass);
        s_vitualizer = findViewById(R.id.sa_vir);
        sp_reverb_select = findViewById(R.id.sp_preset_reverb);
        toolbar = findViewById(R.id.tb_toolbar);
        v_activity_mask = findViewById(R.id.v_cover);

        // set default color to the switch buttons
        if (ThemeHelper.isDefaultTheme(this)) {
            // The tint is looked up through Config with the current theme key and is applied only
            // while the default theme is active.
            int color = Config.j(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this));
            s_base.setProgressColor(color);
            s_vitualizer.setProgressColor(color);
            s_base.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            TextView reverbTitle = findViewById(R.id.reverb_title);
            reverbTitle.setTextColor(color);
        }
    } // end of the function connectToPlayer

    /**
     * Sets up the band views, the preset tabs listener and the reverb spinner
     */
    protected void disconnectFromPlayer() {
        // Runs before the band range is loaded, so minLevel and maxLevel still hold their defaults
        // here; refreshBands later sets the real range on each bar.
        setupBandViews(lt_musei_equalizer);

        List<String> presetReverb = Arrays.asList(getResources().getStringArray(R.array.preset_reverb));

        lt_equalizer_preset_tab.addOnTabSelectedListener(this);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, presetReverb);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_reverb_select.setAdapter(dataAdapter);

        // Builds a fresh instance from the background's constant state and tints that with white,
        // then installs it on the spinner.
        Drawable spinnerBackground = sp_reverb_select.getBackground().getConstantState().newDrawable();

        spinnerBackground.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sp_reverb_select.setBackground(spinnerBackground);
        } else {
            sp_reverb_select.setBackgroundDrawable(spinnerBackground);
        }

        // The mask starts visible so the controls stay blocked until updateEnabledState hides it
        // for an enabled equalizer.
        v_activity_mask.setVisibility(View.VISIBLE);

        toolbar.setTitleTextColor(Color.WHITE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics2.trackPageView(this, "均衡器页面");
        Resources resources = getResources();
        int unselectedColor = resources.getColor(R.color.equalizer_text_tab_no_select);
        int selectedColor = resources.getColor(R.color.equalizer_text_tab_select);

        boolean defaultTheme = ThemeHelper.isDefaultTheme(this);
        int themeColor = ThemeHelper.getThemeColor(this);

        // Under the default theme the selected tab text and the indicator take the theme color;
        // otherwise both use the equalizer's selected color.
        lt_equalizer_preset_tab.setTabTextColors(unselectedColor, defaultTheme ? themeColor : selectedColor);
        lt_equalizer_preset_tab.setSelectedTabIndicatorColor(defaultTheme ? themeColor : selectedColor);

    }

    /**
     * Seup the Action Bar
     */
    private void setupActionBar(ActionBar actionBar) {
        // Expects the action bar from setSupportActionBar(toolbar) in onCreate, which is called
        // just before this.
        actionBar.setTitle(R.string.equalizer);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.equalizer_tool_bar)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checkable, menu);

        // We create a custom CheckBox as ActionBar item
        MenuItem item = menu.findItem(R.id.action_check);
        actionCheckBox = (CheckBox) item.getActionView();
        Drawable drawable = android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.equalizer_check_state);

        if (ThemeHelper.isDefaultTheme(this)) {
            drawable.setColorFilter(ThemeHelper.getThemeColor(this), PorterDuff.Mode.SRC_ATOP);
        }

        actionCheckBox.setButtonDrawable(drawable);
        actionCheckBox.setBackgroundResource(R.drawable.equalizer_check_background);

        // Deferred with a post so it runs after menu creation returns. The check box is synced
        // first, which sets mEqInitialized before updateEnabledState rebuilds the tabs and
        // widgets. Any exception is printed, so a failure leaves the screen as it was built.
        handler.post(() -> {
            try {
                syncCheckBox();
                updateEnabledState(true);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Handle item selection
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Sync the state of the ActionBar CheckBox with the Equalizer enabled/disabled state
     */
    private void syncCheckBox() {
        if (actionCheckBox != null) {
            // Remove the listener before changing the check state (avoids looping)
            actionCheckBox.setOnCheckedChangeListener(null);
            actionCheckBox.setChecked(eqPreferences.isEnabled());
            // Put the listener back
            actionCheckBox.setOnCheckedChangeListener(this);
            // From here on, tab selections are turned into preset changes by onTabSelected.
            mEqInitialized = true;
        }
    }

    /**
     * Set up the equalizer preset tabs
     */
    private int setupPresetTabs(boolean enabled) {
        // Returns 0 on every path; updateEnabledState adds up these values.
        int ret = 0;
        setBandsEnabled(lt_musei_equalizer, enabled);
        lt_equalizer_preset_tab.setEnabled(enabled);
        int selectedPreset = eqPreferences.getSelectedPreset();

        String presetString = eqPreferences.getPresetNames();
        String[] split = presetString.split("\\|");

        // The tabs are rebuilt only when their count no longer matches the stored names plus the
        // custom tab. Example: 10 names need 11 tabs; if there are 11, only the stored preset is
        // reselected.
        if (split.length + 1 == lt_equalizer_preset_tab.getTabCount()) {
            selectPresetTab(selectedPreset);
        } else {
            lt_equalizer_preset_tab.removeAllTabs();

            TabLayout.Tab customTab = lt_equalizer_preset_tab.newTab();
            customTab.setText(getString(R.string.equ_custom));
            lt_equalizer_preset_tab.addTab(customTab);

            for (short i = 0; i < split.length; i++) {
                String presetName = split[i];
                TabLayout.Tab discreteTab = lt_equalizer_preset_tab.newTab();
                discreteTab.setText(presetName);
                lt_equalizer_preset_tab.addTab(discreteTab);
            }

            // Run after all tabs exist, so getTabAt can find the stored index.
            selectPresetTab(selectedPreset);
        }

        return ret;
    }

    /**
     * Setup the Base Boost widget
     */
    private int setupBassBoost(boolean enabled) {
        int ret = 0;
        s_base.setEnabled(enabled);
        // The arc runs from 0 to 1000, and its progress is stored as the bass-boost value without
        // conversion.
        s_base.setMax(1000);
        s_base.setProgress(eqPreferences.getBassBoost());
        s_base.setOnSeekArcChangeListener(this);
        return ret;
    }

    /**
     * Setup the Virtualizer
     */
    private int setupVirtualizer(boolean enabled) {
        int ret = 0;
        s_vitualizer.setEnabled(enabled);
        // Same 0 to 1000 scale as the bass arc; progress is stored directly as the virtualizer
        // value.
        s_vitualizer.setMax(1000);
        s_vitualizer.setProgress(eqPreferences.getVirtualizer());
        s_vitualizer.setOnSeekArcChangeListener(this);
        return ret;
    }

    private int setupReverb(boolean enabled) {
        int ret = 0;
        sp_reverb_select.setEnabled(enabled);
        // The stored reverb value is the spinner position in the preset_reverb array.
        sp_reverb_select.setSelection(eqPreferences.getReverbPreset());
        sp_reverb_select.setOnItemSelectedListener(this);
        return ret;
    }

    /**
     * Shows the cover while the equalizer is disabled and sets up all the equalizer widgets
     */
    private void updateEnabledState(boolean update) {
        boolean enabled = eqPreferences.isEnabled();
        // Dim the screen if the equalizer is disabled, in order to block interactions
        v_activity_mask.setVisibility(enabled ? View.GONE : View.VISIBLE);

        int ret = 0;
        // Each setup is passed true, so the widgets stay enabled and the mask alone blocks touches
        // while the equalizer is off.
        ret += setupPresetTabs(true);
        ret += setupBassBoost(true);
        ret += setupVirtualizer(true);
        ret += setupReverb(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean changed) {
        // The parameter holds the new checked state, which becomes the stored enabled flag.
        boolean enabled = changed;
        eqPreferences.setEnabled(enabled);

        updateEnabledState(false);
        int selectedTab = lt_equalizer_preset_tab.getSelectedTabPosition();
        // Reapplies the preset under the current tab so the bands match the stored values again
        // after the toggle.
        selectPreset(selectedTab);
        // The enable change is sent at once, without the 100 ms coalescing used for the other
        // settings.
        sendMessage(1);
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        // Only user drags are stored, so setProgress calls from setupBassBoost and
        // setupVirtualizer do not write back.
        if (fromUser) {
            switch (seekArc.getId()) {
                case R.id.sa_bass:
                    eqPreferences.setBassBoost(progress);
                    // Message 4 applies bass boost and message 5 applies the virtualizer; both are
                    // sent without delay on every progress change.
                    sendMessage(4);
                    break;
                case R.id.sa_vir:
                    eqPreferences.setVirtualizer(progress);
                    sendMessage(5);
                    break;
                default:
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The preference write and message post run on an io thread; the message itself is queued
        // on the handler's own looper.
        io.reactivex.Completable.fromAction(() -> {
            eqPreferences.setReverbPreset(i);
            postDelayedMessage(3);
        }).subscribeOn(Schedulers.io())
                .subscribe(() -> {

                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                });
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Listens to preset tab changes
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Before the check box is synced, tab selections change no preset.
        if (mEqInitialized) {
            int tabPos = tab.getPosition();
            selectPreset(tabPos);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Selects the given tab and sets the preset
     */
    private void selectPresetTab(int presetIndex) {
        TabLayout.Tab tab = lt_equalizer_preset_tab.getTabAt(presetIndex);
        if (tab != null) {
            tab.select();
        }
        // Runs even when no tab exists at that index, so the stored preset and the bands still
        // update.
        selectPreset(presetIndex);
    }

    /**
     * Sets the preset
     */
    private void selectPreset(int presetIndex) {
        mSelectedPreset = presetIndex;
        // A change is stored and then applied after the 100 ms delay; reselecting the same preset
        // only redraws the bands.
        if (presetIndex != eqPreferences.getSelectedPreset()) {
            eqPreferences.setSelectedPreset(presetIndex);
            postDelayedMessage(2);
        }

        refreshBands();
    }

    /**
     * Setup the band widgets
     */
    private void setupBandViews(View rootView) {
        frequencyTextViews[0] = rootView.findViewById(R.id.tv_freq_min);
        frequencyTextViews[1] = rootView.findViewById(R.id.tv_freq_max);

        // Values are divided by 1000 for display. Example: 60000 becomes 60 and shows "60 Hz";
        // 14000000 becomes 14000, which is at least 1000, so it is divided again and shows "14
        // kHz".
        int[] curFrequencies = getFrequencies();

        int levelRange = maxLevel - minLevel;

        boolean defaultTheme = ThemeHelper.isDefaultTheme(this);
        int themeColor = ThemeHelper.getThemeColor(this);

        for (int i = 0; i < bandNum; i++) {
            // curFrequencies[i] / 1000 is integer division, so any fraction is dropped before the
            // value becomes a float.
            float f = curFrequencies[i] / 1000;
            String Measurement = "";

            // Convert to Hz or kHz as necessary
            if (f >= 1000) {
                f /= 1000;
                Measurement = "k";
            }

            View v = rootView.findViewById(bandLayoutIds[i]);
            if (v != null) {
                bandSeekBars[i] = v.findViewById(R.id.vsb_seek_bar);
                bandSeekBars[i].setMax(levelRange);
                bandSeekBars[i].setProgress(levelRange / 2);
                bandSeekBars[i].setSecondaryProgress(levelRange);
                // The tag carries the band index, and the change subscriber reads it to know which
                // band moved.
                bandSeekBars[i].setTag(i);

                Flowable<?> bandSeekObservable =
                        RxSeekBar.changeEvents(bandSeekBars[i]).toFlowable(io.reactivex.BackpressureStrategy.LATEST).share();

                // Keeps only user-made progress changes and debounces them by 15 ms, so a drag is
                // stored once it pauses. On an io thread the progress is turned back into a level:
                // with minLevel -1500, progress 1800 stores level 300.
                disposables.add(
                        bandSeekObservable
                                .ofType(com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent.class)
                                .filter((Predicate<com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent>) com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent::fromUser)
                                .debounce(15, TimeUnit.MILLISECONDS)
                                .observeOn(Schedulers.io())
                                .subscribe((event) -> {
                                            Object tag = event.view().getTag();
                                            if (tag == null || !(tag instanceof Number)) {
                                                return;
                                            }

                                            int band = ((Number) tag).intValue();
                                            int level = event.progress() + minLevel;

                                            // When a stored preset is shown, all current bars are
                                            // first copied into the custom set, so the edited band
                                            // is saved on top of them.
                                            if (mSelectedPreset != 0) copyToCustom();

                                            saveBandLevel(band, level);
                                        },
                                        error -> {
                                            Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", error);
                                        }));

                // When the user lets go of a bar, every band is copied into the custom set and the
                // custom tab is selected on the main thread.
                disposables.add(
                        bandSeekObservable
                                .ofType(com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent.class)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((ev) -> {
                                            copyToCustom();
                                            selectPresetTab(0);
                                        },
                                        error -> {
                                            ThrowableExtension.printStackTrace(error);
                                        }));

                bandFrequencyTextViews[i] = v.findViewById(R.id.tv_label);
                // Formats with no decimals and adds the unit prefix from the conversion above,
                // e.g. "60 Hz" or "14 kHz".
                bandFrequencyTextViews[i].setText(format("%.0f ", f) + Measurement + "Hz");

                if (defaultTheme) {
                    bandSeekBars[i].getProgressDrawable().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
                    bandSeekBars[i].getThumb().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Uses Locale.ENGLISH from onCreate, so the digits do not vary with the device locale.
     */
    private String format(String format, Object... args) {
        mFormatBuilder.setLength(0);
        mFormatter.format(format, args);
        return mFormatBuilder.toString();
    }

    /**
     * Enables/disables the band widgets
     */
    private void setBandsEnabled(View rootView, boolean enabled) {
        rootView.setEnabled(enabled);
        // Both labels must already be found by setupBandViews, because the loop calls setEnabled
        // on each entry.
        for (TextView tv : frequencyTextViews) tv.setEnabled(enabled);
        for (int i = 0; i < bandSeekBars.length; i++) {
            if (bandSeekBars[i] != null) {
                bandSeekBars[i].setEnabled(enabled);
                bandFrequencyTextViews[i].setEnabled(enabled);
            }
        }
    }

    /**
     * Reads a "min;max" string such as "-1500;1500" and parses each part; an empty value falls
     * back to -1500 and 1500.
     */
    private int[] getBandRange() {
        int[] range = null;
        String bandRangeString = eqPreferences.getBandRange();

        if (TextUtils.isEmpty(bandRangeString)) {
            range = new int[]{-1500, 1500};
        } else {
            String[] split = bandRangeString.split(";");
            range = new int[split.length];
            for (int i = 0; i < split.length; i++) {
                range[i] = Integer.valueOf(split[i]);
            }
        }

        return range;
    }

    /**
     * Updates the user interface (bands, presets, etc)
     */
    public void refreshBands() {
        int[] bandRange = getBandRange();

        minLevel = bandRange[0];
        maxLevel = bandRange[1];
        int levelRange = maxLevel - minLevel;

        // Labels are the bounds divided by 100 with integer division, so -1500 and 1500 read -15
        // and 15.
        frequencyTextViews[0].setText(String.valueOf(minLevel / 100));
        frequencyTextViews[1].setText(String.valueOf(maxLevel / 100));

        int preset = eqPreferences.getSelectedPreset();

        String bandsString = null;

        // Preset 0 reads the custom bands; preset n reads stored preset n-1. An empty value falls
        // back to the defaults for bandNum bands.
        if (preset < 1) {
            bandsString = eqPreferences.getCustomBands();
            if (TextUtils.isEmpty(bandsString)) {
                bandsString = DefaultBands.getDefaultBands(bandNum);
            }
        } else {
            bandsString = eqPreferences.getPresetBands(preset - 1);
            if (TextUtils.isEmpty(bandsString)) {
                bandsString = DefaultBands.getDefaultBands(bandNum);
            }
        }

        String[] bandsArray = bandsString.split(";");

        for (int i = 0; i < bandLayoutIds.length; i++) {
            if (bandSeekBars[i] == null) continue;
            bandSeekBars[i].setMax(levelRange);
            bandSeekBars[i].setSecondaryProgress(levelRange);
            // Set the progress of the bands from the selected preset
            int progress = Integer.parseInt(bandsArray[i]) - minLevel;
            bandSeekBars[i].setProgress(progress);
        }
    }

    /**
     * Returns the stored custom levels split on ';', or the defaults for bandNum bands when none
     * are stored.
     */
    private String[] getCustomBands() {
        String customBandsString = eqPreferences.getCustomBands();
        // Fall back to the default bands
        if (TextUtils.isEmpty(customBandsString)) {
            customBandsString = DefaultBands.getDefaultBands(bandNum);
        }
        String[] bandStrings = customBandsString.split(";");
        return bandStrings;
    }

    /**
     * Stores every bar's current level (minLevel plus progress) as the custom set and marks preset
     * 0 as selected. Example: minLevel -1500 and progresses 1500 and 1800 store "0;300".
     */
    void copyToCustom() {
        Log.d("EqualizerActivity", "equalizerCopyToCustom()");

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < bandNum; i++) {
            stringBuilder.append(minLevel + bandSeekBars[i].getProgress());
            stringBuilder.append(";");
        }

        // Drops the trailing ';' so the string splits back into exactly bandNum values.
        if (stringBuilder.length() > 1) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        eqPreferences.setCustomBands(stringBuilder.toString());
        // Written straight to the preferences, so unlike selectPreset it queues no band message
        // itself.
        eqPreferences.setSelectedPreset(0);
    }

    /**
     * Replaces one band in the custom set and writes back the first bandNum entries. Example:
     * "0;0;0;0;0" with band 2 at 300 becomes "0;0;300;0;0". It then queues a coalesced bands
     * apply.
     */
    void saveBandLevel(int band, int level) {
        String[] currentValues = getCustomBands();
        currentValues[band] = String.valueOf(level);

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bandNum; i++) {
            stringBuilder.append(currentValues[i]);
            stringBuilder.append(";");
        }

        if (stringBuilder.length() > 1) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        eqPreferences.setCustomBands(stringBuilder.toString());
        postDelayedMessage(2);
    }

    private int[] getFrequencies() {
        String frequenciesString = eqPreferences.getFrequencies();
        if (TextUtils.isEmpty(frequenciesString)) {
            frequenciesString = DefaultBands.getDefaultFrequencies(eqPreferences.getBandCount());
        }

        String[] frequencyStringList = frequenciesString.split(";");

        // An entry that fails to parse is printed and stays 0, so the array always has one slot
        // per split part.
        int[] frequencyList = new int[frequencyStringList.length];

        for (int i = 0; i < frequencyStringList.length; ++i) {
            try {
                frequencyList[i] = Integer.valueOf(frequencyStringList[i]);
            } catch (NumberFormatException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return frequencyList;
    }

    void sendMessage(int id) {
        handler.sendEmptyMessage(id);
    }

    // Replaces a pending message with the same id, so quick changes are sent only once
    void postDelayedMessage(int id) {
        handler.removeMessages(id);
        // A repeated change within 100 ms restarts the wait, so a burst of changes leads to a
        // single apply.
        handler.sendEmptyMessageDelayed(id, 100);
    }

    /**
     * Runs the player update that belongs to each message id in the background
     */
    private static class ActivityHandler extends Handler {

        /**
         * The weak reference lets queued messages outlive the screen without holding it; once it
         * is collected, messages are dropped.
         */
        private final WeakReference<EqualizerActivity> activity;

        public ActivityHandler(EqualizerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity.get() == null)
                return;

            super.handleMessage(msg);
            // Ids map to apply calls: 1 enabled state, 2 bands, 3 reverb, 4 bass boost, 5
            // virtualizer. Any other id does nothing.
            switch (msg.what) {
                case 1:
                    BackgroundExecutor.execute(() -> MusicController.applyEffectsEnabled());
                    break;
                case 2:
                    BackgroundExecutor.execute(() -> MusicController.applyBands());
                    break;
                case 3:
                    BackgroundExecutor.execute(() -> MusicController.applyReverb());
                    break;
                case 4:
                    BackgroundExecutor.execute(() -> MusicController.applyBassBoost());
                    break;
                case 5:
                    BackgroundExecutor.execute(() -> MusicController.applyVirtualizer());
                    break;
            }
        }
    }
}
