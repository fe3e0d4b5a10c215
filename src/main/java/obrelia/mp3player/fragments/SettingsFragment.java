/*
 * Builds the settings screen from a preference XML resource, hides the last_fm_cat and advanced
 * categories, and wires individual preferences to dialogs, activities and analytics events. The
 * AppPreferences singleton is registered as a listener while the preferences are created, and it
 * is hooked to the shared preferences between onResume and onPause, where open dialogs are also
 * dismissed. The context saved in onAttach backs the language summary and the language change, so
 * both need the fragment to be attached first. Picking a language stores it, applies the locale,
 * restarts SettingsActivity, finishes the host activity and posts a message to MainActivity.
 */
package obrelia.mp3player.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.afollestad.appthemeengine.Config;
import com.afollestad.materialdialogs.MaterialDialog;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.feedback.FeedbackHelper;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.DialogManager;
import obrelia.mp3player.utils.LocaleUtils;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.ScanActivity;
import obrelia.s10.mp3player.activities.SettingsActivity;
import obrelia.s10.mp3player.activities.SubscriptionActivity;
import obrelia.s10.mp3player.model.ThemeHelper;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * onCreatePreferences looks up these two categories and then removes them from the root
     * screen, so they never appear although the fields still point at them.
     */
    PreferenceCategory lastFmCategory, advancedCategory;
    private DialogManager dialogManager;
    /**
     * Theme key read in onCreatePreferences, which PreferenceFragmentCompat runs from onCreate, so
     * it is set before onViewCreated uses it to choose the divider.
     */
    private String themeColor;
    AppPreferences settings;

    /**
     * The three final flags have no initializer, so the constructor must assign them, and each is
     * fixed at false.
     */
    public SettingsFragment() {
        isPremium = false;
        isWifiOnly = false;
        isDebug = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // showLanguageDialog shows its dialog through this manager, and onPause dismisses every
        // dialog the manager has shown.
        dialogManager = new DialogManager();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for the language summary and applyLanguage; applyLanguage casts it to Activity to
        // finish it, so the host must be an Activity.
        this.context = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        themeColor = obrelia.mp3player.utils.ThemeHelper.getThemeKey(getActivity());

        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences, rootKey);

        final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen_root");

        this.settings = AppPreferences.getInstance(getActivity());

        lastFmCategory = (PreferenceCategory) findPreference("last_fm_cat");
        advancedCategory = (PreferenceCategory) findPreference("advanced");

        preferenceScreen.removePreference(lastFmCategory);
        preferenceScreen.removePreference(advancedCategory);

        // The fragment receives shared-preference changes through onSharedPreferenceChanged, which
        // does nothing with them.
        AppPreferences.getInstance(getActivity()).registerListener(this);

        final Preference languageSetting = findPreference("setting_language");
        languageSetting.setOnPreferenceClickListener(preference -> {
            showLanguageDialog();
            // Returning false reports the click as not handled, after the dialog has already been
            // shown.
            return false;
        });

        final int currentLanguage = AppPreferences.getInstance(context).getLanguage();
        // A negative stored language means none was chosen, so the default label is shown;
        // otherwise the value indexes LocaleUtils.languageNames, e.g. 2 shows languageNames[2].
        if (currentLanguage >= 0) {
            languageSetting.setSummary(LocaleUtils.languageNames[currentLanguage]);
        } else {
            languageSetting.setSummary(getString(R.string.setting_language_default));
        }

        findPreference("feedback").setOnPreferenceClickListener(preference -> {
            FeedbackHelper.sendFeedback(getActivity());

            return true;
        });

        findPreference("rateUs").setOnPreferenceClickListener(preference -> {
            showRateUsDialog();

            return true;
        });

        // Returning false while detached rejects the change, so the checkbox keeps its old value;
        // returning true lets the preference save it. Only switching the option off is tracked.
        findPreference("toggle_screen_lock_play").setOnPreferenceChangeListener((preference, newValue) -> {

            if (!isAdded()) {
                return false;
            }

            if (!(Boolean) newValue) {
                Analytics2.trackEvent(getActivity(), "锁屏播放器", "设置中关闭锁屏");
            }

            return true;
        });

        findPreference("version").setSummary(MpUtils.getVersionName(getActivity()));

        findPreference("scan_library").setOnPreferenceClickListener(preference -> {
            if (!isAdded()) {
                return false;
            }

            startScanActivity();
            return false;
        });

        findPreference("privacy_policy").setOnPreferenceClickListener(preference -> {
            if (!isAdded()) {
                return false;
            }

            FragmentActivity activity = getActivity();
            // When Config.h returns -1, the color falls back to opaque black (0xff000000).
            int accentColor = Config.h(activity, obrelia.mp3player.utils.ThemeHelper.getThemeKey(activity));
            if (accentColor == -1) {
                accentColor = 0xff000000;
            }
            com.obrobex.baseadlib.AdPrivacy.showPrivacyPolicy(activity, getString(R.string.ad_privacy_policy), accentColor, "privacy@app.example");
            return false;
        });

        // Both directions are accepted and tracked; only turning the option off also shows a long
        // toast.
        findPreference("wifi_only").setOnPreferenceChangeListener((preference, newValue) -> {
            if (!isAdded()) {
                return false;
            }

            final boolean enabled = (Boolean) newValue;

            if (!enabled) {
                Analytics2.trackEvent(getActivity(), "WiFi-Only", "关闭");
                Toast.makeText(getActivity(), getString(R.string.close_wifi_only), Toast.LENGTH_LONG).show();
            } else {
                Analytics2.trackEvent(getActivity(), "WiFi-Only", "启用");
            }

            return true;
        });

        // Shown only when PlayerBroadcasts.playerTypeListening is true at the time the screen is
        // built.
        findPreference("wifi_only").setVisible(PlayerBroadcasts.playerTypeListening);

        // Stays visible: it is the switch that turns the online tab back on.

    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeated on every resume and paired with unregisterPreferences in onPause, so the hook
        // exists only while the fragment is resumed.
        AppPreferences.getInstance(getActivity()).registerPreferences(getPreferenceManager().getSharedPreferences());

        //don't show "Remove Ads" if already subscribed
        if (AppPreferences.getInstance(getActivity()).isAdFreeOrVip()) {
            // Ad-free or VIP users never see the entry; other users get a listener that tracks the
            // tap and opens SubscriptionActivity.
            findPreference("remove_ads").setVisible(false);
        } else {
            findPreference("remove_ads").setOnPreferenceClickListener(preference -> {
                if (!isAdded()) {
                    return false;
                }

                Analytics2.trackEvent(getActivity(), "付费订阅", "入口/设置");
                openSubscription();
                return false;
            });
        }

        ((CheckBoxPreference) findPreference("toggle_screen_lock_play"))
                .setChecked(AppPreferences.getInstance(getActivity()).isScreenLockPlay());
    }

    /**
     * Callers check isAdded first, because getActivity is dereferenced here.
     */
    private void startScanActivity() {
        final Intent intent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Three of the four callbacks record the user as having rated. Only onLater() clears the flag.
     */
    private void showRateUsDialog() {
        com.rateus.lib.RateDialog ratingDialog = new com.rateus.lib.RateDialog();
        ratingDialog.show(getActivity(), new com.rateus.lib.RateListener() {
            @Override
            public void onRatedGood() {
                settings.setHasRatedUs(true);
            }

            @Override
            public void onRatedBad() {
                settings.setHasRatedUs(true);
            }

            @Override
            public void onNever() {
                settings.setHasRatedUs(true);
            }

            @Override
            public void onLater() {
                settings.setHasRatedUs(false);
            }
        });
    }

    private void openSubscription() {
        final Intent i = new Intent(getContext(), SubscriptionActivity.class);
        // Marks the settings screen as the entry point for SubscriptionActivity.
        i.putExtra("extra_from", 0);
        startActivity(i);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppPreferences.getInstance(getActivity()).unregisterPreferences(getPreferenceManager().getSharedPreferences());
        // Closes the language dialog, if one is open, so it does not outlive the paused screen.
        dialogManager.dismissAll();
    }

    private void showLanguageDialog() {
        final int currentLanguage = AppPreferences.getInstance(getActivity()).getLanguage();

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // The stored language is preselected; picking an item applies it right away through
        // applyLanguage.
        builder.items(LocaleUtils.languageNames).itemsCallbackSingleChoice(currentLanguage, (dialog, view, which, text) -> {
            applyLanguage(which);
            return false;
        }).title(R.string.change_language_title);

        dialogManager.show(builder.build());
    }

    /**
     * Order matters: the language is saved and the locale applied before the new SettingsActivity
     * starts, so the new screen is built in the chosen language. The current activity is then
     * finished and MainActivity is sent a message with what 8208 and a delay of 0.
     */
    private void applyLanguage(int position) {
        AppPreferences.getInstance(context).setLanguage(position);
        LocaleUtils.applyLocale(context, position);

        final Intent intent = new Intent(context, SettingsActivity.class);
        startActivity(intent);
        ((Activity) context).finish();

        Message message = Message.obtain();
        message.what = 8208;
        MainActivity.sendMessage(message, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Transparent themes get the light divider drawable; other themes keep the default
        // divider.
        if (ThemeHelper.isTransparentTheme(getActivity(), themeColor)) {
            setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.light_divider, null));
        }

    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String s) {
    }

    private Context context;

    private final boolean isPremium;
    private final boolean isWifiOnly;
    private final boolean isDebug;
}
