/*
 * Static helpers that move the user into playback screens and services. Playlist detail fragments
 * are stacked over the current fragment in the activity's container. MainActivity is started with
 * custom actions that select the normal or power-saving player, and the floating power-saving
 * service is started or stopped with action intents. resumePlayback and launchPowerSavingService
 * share one gate: a nonzero player type, overlay permission, and not being off Wi-Fi while the
 * Wi-Fi-only preference is on. The mobile-data confirmation and the power-saving tip share one
 * static dialog slot, so showing either first dismisses whatever that slot holds.
 */
package obrelia.s10.mp3player.youtube.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.mp3player.fragments.ToastView;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.Analytics;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.LocaleUtils;
import obrelia.mp3player.utils.NetworkUtils;
import obrelia.mp3player.utils.PermissionUtils;
import obrelia.s10.mp3player.youtube.fragment.PlaylistDetailsFragment;
import obrelia.s10.mp3player.youtube.fragment.YoutubePlaylistDetailsFragment;
import obrelia.s10.mp3player.youtube.model.Playlist;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.FloatPlayerManager;
import obrelia.s10.mp3player.youtube.service.FloatPlayerService;

public class PlayerLauncher {
    /**
     * The context must be an AppCompatActivity; the cast is outside the try, so any other context
     * throws to the caller.
     */
    public static void showPlaylistDetails(Context context, final Playlist playlist) {
        Analytics.logScreen("Chart详情界面");
        String name = PlaylistDetailsFragment.class.getSimpleName();

        FragmentTransaction transaction = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
        PlaylistDetailsFragment fragment = PlaylistDetailsFragment.newInstance(playlist);
        Fragment old = ((AppCompatActivity)context).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        try{
            if(old != null) {
                // The current fragment is hidden, not removed, so it keeps its state and shows
                // again when this entry is popped off the back stack.
                transaction.hide(old);
            }
            transaction.add(R.id.fragment_container, fragment, name);
            // commitAllowingStateLoss avoids an exception when committing after the activity saved
            // its state, at the cost of the transaction not being restored.
            transaction.addToBackStack(name).commitAllowingStateLoss();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void launchYoutubePlayer(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("obrelia.s10.mp3player.youtube_player");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the
        // intent to it instead of creating another one; NEW_TASK allows starting from a
        // non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void launchPowerSavingPlayer(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("obrelia.s10.mp3player.youtube_power_saving_player");
        context.startActivity(intent);
    }

    public static void resumePlayback(Context context) {
        if(AppPreferences.getInstance(context).getPlayerType() == 0) return;
        if(!PermissionUtils.canDrawOverlays(context)) return;
        if(!NetworkUtils.isWifiConnected(context) && AppPreferences.getInstance(context).isWifiOnly()) {
            return;
        }

        FloatPlayerManager.getInstance().show();
    }

    public static void pausePlayback(Context context) {
        // The context is not used; this always acts on the floating player manager's shared
        // instance.
        FloatPlayerManager.getInstance().close(false);
    }

    /**
     * Builds the same intent as launchYoutubePlayer, but returns it instead of starting it.
     */
    public static Intent createYoutubePlayerIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("obrelia.s10.mp3player.youtube_player");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static void shareYoutubeTrack(Context context, Tracker track) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String url = "https://www.youtube.com/watch?v="+track.getId();
        // The share text is filled with the track title, the watch URL built from the track id,
        // and the app name followed by its store listing for this package.
        String string = context.getString(R.string.share_text, track.getTitle(), url, context.getString(obrelia.s10.mp3player.youtube.R.string.app_name)+" https://play.google.com/store/apps/details?id="+context.getPackageName());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_youtube_tracker_title, context.getString(obrelia.s10.mp3player.youtube.R.string.app_name)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, string);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // A share failure, such as having no activity that can handle the chooser, is logged
            // and tracked, and nothing is shown to the user.
            Analytics2.trackEvent(context, "分享Youtube失败","");
        }
    }

    public static void showYoutubePlaylistDetails(Context context, Playlist playlist) {
        Analytics.logScreen("Chart详情界面");

        String name = YoutubePlaylistDetailsFragment.class.getSimpleName();
        FragmentManager fm = ((AppCompatActivity)context).getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new fragment is created each time, so the given playlist always applies.
        Fragment fragment = YoutubePlaylistDetailsFragment.newInstance(playlist);

        Fragment old = ((AppCompatActivity)context).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        try{
            // If the container already shows a YoutubePlaylistDetailsFragment, nothing is pushed
            // and the given playlist is not shown.
            if(old instanceof YoutubePlaylistDetailsFragment) {
                return;
            }

            if(old != null) {
                transaction.hide(old);
            }
            transaction.add(R.id.fragment_container, fragment, name);
            transaction.addToBackStack(name).commitAllowingStateLoss();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Holds at most one dialog at a time, shared by the data-confirmation and power-saving
     * dialogs; dismiss listeners set it back to null.
     */
    private static MaterialDialog dialog;

    /**
     * With no network, a toast is shown and the runnable never runs. If Wi-Fi-only is on and Wi-Fi
     * is off, it runs only after the user confirms; otherwise it runs at once.
     */
    public static void runWithMobileDataConfirm(AppCompatActivity context, Runnable runnable) {
        if(!NetworkUtils.isNetworkConnected(context)) {
            ToastView.create(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show2();
            return;
        }

        if(!NetworkUtils.isWifiConnected(context) && AppPreferences.getInstance(context).isWifiOnly()) {
            dismissPowerSavingTip();
            dialog = new MaterialDialog.Builder(context)
                    .title(R.string.use_mobile_data_title)
                    .content(R.string.use_mobile_data)
                    .positiveText(R.string._continue)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> {
                        // Confirming turns the Wi-Fi-only preference off for good, so later calls
                        // run without asking.
                        AppPreferences.getInstance(context).disableWifiOnly();
                        runnable.run();
                    }).build();
            dialog.setOnDismissListener(dialog -> {
                // The lambda parameter shadows the static field, so the field is qualified with
                // the class name.
                PlayerLauncher.dialog = null;
            });
            dialog.show();
            // Not cancelable, so only the two buttons close the dialog.
            dialog.setCancelable(false);
        } else {
            runnable.run();
        }
    }

    public static void launchPowerSavingService(Context context) {
        if(AppPreferences.getInstance(context).getPlayerType() == 0) return;
        if(!PermissionUtils.canDrawOverlays(context)) return;
        if(!NetworkUtils.isWifiConnected(context) && AppPreferences.getInstance(context).isWifiOnly()) {
            return;
        }

        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.setAction("obrelia.s10.mp3player.power_saving_start");
        // From API 26, a service started while the app may be in the background must go through
        // startForegroundService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopPowerSavingService(Context context) {
        if(AppPreferences.getInstance(context).getPlayerType() == 0) return;

        Intent intent = new Intent(context, FloatPlayerService.class);
        // Stopping is also sent as a start command, carrying a stop action for the service to act
        // on; unlike launching, only the player-type check applies.
        intent.setAction("obrelia.s10.mp3player.power_saving_stop");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            try{
                context.startService(intent);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    public static void showPowerSavingTip(Activity context) {
        Context ctx = AppContext.getInstance().getAppContext();
        dismissPowerSavingTip();
        // Built from the application context, wrapped in the saved language and a light theme,
        // because it is shown as an overlay window rather than inside the given activity.
        dialog = new MaterialDialog.Builder(new ContextThemeWrapper(LocaleUtils.applyLocale(ctx, AppPreferences.getInstance(ctx).getLanguage()), R.style.AppThemeNormalLight))
                .customView(R.layout.power_saving_tip, true)
                .build();

        // The overlay window type lets the dialog appear without an activity window.
        dialog.getWindow().setType(getOverlayWindowType());
        TextView button = (TextView) dialog.getCustomView().findViewById(R.id.dialog_button);
        ImageView close = (ImageView) dialog.findViewById(R.id.dialog_close);
        CheckBox hide = (CheckBox) dialog.findViewById(R.id.dialog_checkBox);

        close.setColorFilter(-7829368, PorterDuff.Mode.SRC_ATOP);
        button.setBackgroundColor(ThemeHelper.getThemeColor(ctx));
        button.setTextColor(ThemeHelper.getTextColor(ctx));

        button.setOnClickListener(v -> {
            // The try-now button opens the power-saving player, saves the "don't show again"
            // choice if checked, then closes the tip.
            PlayerLauncher.launchPowerSavingPlayer(v.getContext());
            if(hide.isChecked()) {
                AppPreferences.getInstance(v.getContext()).setPowerSavingTipHidden(true);
            }
            dismissPowerSavingTip();
            Analytics2.trackEvent(ctx, "省电引导弹窗", "Try now点击量");
        });
        close.setOnClickListener(v -> {
            if(hide.isChecked()) {
                AppPreferences.getInstance(context).setPowerSavingTipHidden(true);
            }
            dismissPowerSavingTip();
            Analytics2.trackEvent(ctx, "省电引导弹窗", "关闭点击量");
        });
        dialog.setOnDismissListener(dialog -> {
            PlayerLauncher.dialog = null;
        });
        dialog.setCancelable(false);
        try {
            // Showing an overlay window can fail, for example without overlay permission; the
            // failure is only logged, and the impression below is tracked anyway.
            dialog.show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        Analytics2.trackEvent(ctx, "省电引导弹窗", "展示量");
    }

    /**
     * Below KitKat, TYPE_PHONE is used; from KitKat up to N, TYPE_TOAST, except TYPE_PHONE when
     * the device model contains a particular substring; on N, TYPE_SYSTEM_ALERT; and from O,
     * TYPE_APPLICATION_OVERLAY, the only overlay type apps may use there.
     */
    private static int getOverlayWindowType() {
        int type = WindowManager.LayoutParams.TYPE_PHONE;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                type = WindowManager.LayoutParams.TYPE_TOAST;
                try{
                    String model = Build.MODEL;
                    if(!TextUtils.isEmpty(model) && model.toLowerCase().contains("vivo")) {
                        type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                } catch(Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        }
        return type;
    }

    public static void dismissPowerSavingTip() {
        // The field is cleared only when the dialog is showing; a built dialog that is not showing
        // stays referenced until it is replaced.
        if(dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch(Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            dialog = null;
        }
    }
}
