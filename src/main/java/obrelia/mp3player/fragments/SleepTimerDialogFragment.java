/*
 * Shows a sleep timer picker as an AlertDialog whose eight TextView options are paired by index
 * with label strings in two parallel arrays. A click turns the chosen option into a timer value in
 * milliseconds. When the player type is 0 the value goes to MusicController on a background task;
 * otherwise SleepTimer is driven directly, in seconds or from the YouTube player's remaining time.
 * A toast is shown for the options that set a timer, and the dialog is dismissed. The custom
 * option opens a second, numeric input dialog that applies minutes the same way. Background tasks
 * are held in a CompositeDisposable that is cleared in onDestroyView.
 */
package obrelia.mp3player.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.afollestad.materialdialogs.MaterialDialog;

import obrelia.mp3player.R;
import obrelia.mp3player.MusicController;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.SleepTimer;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;

import musicplayer.youtube.player.IFrameYouTubePlayerView;

import io.reactivex.disposables.CompositeDisposable;

public class SleepTimerDialogFragment extends DialogFragment implements View.OnClickListener {

    View dialogView = null;
    AlertDialog dialog = null;

    /**
     * Indexes must line up with timerLabels, and tv_item5 must stay second to last, because
     * setupViews reaches it as length - 2.
     */
    private int[] timerButtonIds;
    private int[] timerLabels;
    private TextView[] timerViews;
    private CompositeDisposable disposables;

    public SleepTimerDialogFragment() {

        timerButtonIds = new int[] {R.id.tv_off, R.id.tv_item1, R.id.tv_item2, R.id.tv_item3, R.id.tv_item4,
                R.id.tv_custom, R.id.tv_item5, R.id.tv_cancel};

        timerLabels = new int[] {R.string.sleep_timer_off, R.string.timer_15min, R.string.timer_30min,
                R.string.timer_45min, R.string.timer_60min, R.string.equ_custom, R.string.timer_after_this, R.string.dialog_cancel};

        // One slot per button id, filled by findViews.
        timerViews = new TextView[timerButtonIds.length];

        disposables = new CompositeDisposable();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog view must be inflated before findViews and setupViews run, because both read
        // from dialogView.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_sleep_timer, null);
        dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();

        findViews();
        setupViews();

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here because onCreateDialog has already created the dialog by this point. A back
        // press or outside tap is tracked as "Cancel", like the cancel button.
        dialog.setOnCancelListener(dialog -> Analytics2.trackEvent(getActivity(), "睡眠定时", "Cancel"));
    }

    @Override
    public void onDestroyView() {
        // clear disposes pending background tasks but leaves the composite usable if the view is
        // created again.
        disposables.clear();
        super.onDestroyView();
    }

    protected void findViews() {
        for (int i = 0; i < timerButtonIds.length; i++) {
            timerViews[i] = (TextView) dialogView.findViewById(timerButtonIds[i]);
        }
    }

    protected void setupViews() {
        for (int i = 0; i < timerButtonIds.length; i++) {
            timerViews[i].setText(timerLabels[i]);
            timerViews[i].setOnClickListener(this);

        }

        //hide '音乐结束后关闭的选项，如果当前没有音乐在播放'
        if (AppPreferences.getInstance(getActivity()).getPlayerType() == 0) {
            if (PlayerBroadcasts.isPlaying) {
                // Index length - 2 (6) is tv_item5, the stop-after-this-song option. It is made
                // visible only when something is playing: checked through PlayerBroadcasts for
                // player type 0 and through the YouTube manager otherwise. Otherwise it keeps the
                // visibility from the layout.
                timerViews[timerButtonIds.length - 2].setVisibility(View.VISIBLE);
            }
        } else {

            if (YoutubePlayerManager.getInstance().isPlaying()) {
                timerViews[timerButtonIds.length - 2].setVisibility(View.VISIBLE);
            }
        }

        dialogView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        if (!isAdded()) {
            return;
        }

        String message = null;
        // timerValue is in milliseconds. 0 means off or cancel, and -1 means stop when the current
        // song ends. Custom opens its own dialog and returns without applying a value here.
        long timerValue = 0;

        // Each preset is minutes × 60 × 1000; for example tv_item2 gives 30 × 60 × 1000 =
        // 1,800,000 ms.
        switch (v.getId()) {
            case R.id.tv_item1:
                Analytics2.trackEvent(getActivity(), "睡眠定时", "15 minutes");
                timerValue = 15 * 60 * 1000; //in mills
                message = getString(R.string.turn_off_after, 15);
                break;
            case R.id.tv_item2:
                Analytics2.trackEvent(getActivity(), "睡眠定时", "30 minutes");
                timerValue = 30 * 60 * 1000; //in mills
                message = getString(R.string.turn_off_after, 30);
                break;
            case R.id.tv_item3:
                Analytics2.trackEvent(getActivity(), "睡眠定时", "45 minutes");
                timerValue = 45 * 60 * 1000; //in mills
                message = getString(R.string.turn_off_after, 45);
                break;
            case R.id.tv_item4:
                Analytics2.trackEvent(getActivity(), "睡眠定时", "60 minutes");
                timerValue = 60 * 60 * 1000; //in mills
                message = getString(R.string.turn_off_after, 60);
                break;
            case R.id.tv_item5:
                Analytics2.trackEvent(getActivity(), "睡眠定时", "Stop when current song ends");
                message = getString(R.string.turn_off_ends);
                timerValue = -1;
                break;
            case R.id.tv_cancel:
                Analytics2.trackEvent(getActivity(), "睡眠定时", "Cancel");
                timerValue = 0;
                break;
            case R.id.tv_off:

                Analytics2.trackEvent(getActivity(), "睡眠定时", "Off");
                timerValue = 0;
                break;
            case R.id.tv_custom:
                Analytics2.trackEvent(getActivity(), "睡眠定时", "Custom");
                showCustomTimerDialog(getActivity());
                // Returns before any timer or toast is applied; only this picker is dismissed, and
                // the custom dialog applies its own value.
                dismiss();
                return;
        }


        if (AppPreferences.getInstance(getActivity()).getPlayerType() == 0) {
            // Lambdas capture only effectively final locals, hence the copy. Every value,
            // including 0 and -1, is handed to MusicController.setSleepTimer off the main thread.
            long finalTimerValue = timerValue;
            // Every value, including 0 and -1, is passed through unchanged on this path.
            disposables.add(BackgroundExecutor.execute(() -> MusicController.setSleepTimer(finalTimerValue)));
            SleepTimer.getInstance().start(3, false);
        } else {
            // On the non-zero player types, 0 (off or cancel) stops SleepTimer instead of starting
            // it.
            if (timerValue == 0) {
                SleepTimer.getInstance().stop();
            } else if (timerValue == -1) {
                //stop at end of this song
                IFrameYouTubePlayerView playerView = YoutubePlayerManager.getInstance().getPlayerView(getActivity());

                // Remaining time is duration minus position, clamped at 0, and passed with true.
                // For example, duration 240 and position 100 give 140.
                int timerRemaining = (int) playerView.getDuration() - (int) (playerView.getCurrentPosition());
                if (timerRemaining < 0) {
                    timerRemaining = 0;
                }

                SleepTimer.getInstance().start(timerRemaining, true);
            } else {
                // Milliseconds become seconds; for example 45 minutes is 2,700,000 / 1000 = 2700.
                SleepTimer.getInstance().start((int) (timerValue / 1000), false);
            }
        }

        // Off and cancel leave message null, so they show no toast.
        if (!TextUtils.isEmpty(message)) {
            ToastView.create(getActivity(), message, 0).show2();
        }

        dismiss();
    }

    public void showCustomTimerDialog(Context context) {

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_sleep_time, null, false);
        final EditText input = (EditText) dialogView.findViewById(R.id.input);

        // The number input class allows only unsigned digits, and the field is kept to one line.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine();

        int accentColor = Config.j(context, ThemeHelper.getThemeKey(context));
        com.afollestad.materialdialogs.internal.MDTintHelper.setTint(input, accentColor);

        // With autoDismiss off, the dialog closes only through the explicit dismiss calls, so an
        // empty or unparsable entry leaves it open.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.equ_custom)
                .positiveText(R.string.set)
                .negativeText(R.string.dialog_cancel)
                .customView(dialogView, false)
                .autoDismiss(false)
                .onPositive((dialog1, which) -> {
                    final String stringValue = input.getText().toString();

                    if (!TextUtils.isEmpty(stringValue)) {
                        try {
                            // For example, "20" sends 20 × 60 × 1000 = 1,200,000 ms to
                            // MusicController, or 1200 to SleepTimer, which is the same seconds
                            // unit onClick produces with / 1000.
                            final int minutes = Integer.valueOf(stringValue.toString());
                            if (AppPreferences.getInstance(context).getPlayerType() == 0) {
                                disposables.add(BackgroundExecutor.execute(() -> MusicController.setSleepTimer(minutes * 60 * 1000)));
                            } else {
                                SleepTimer.getInstance().start(minutes * 60, false);
                            }
                            ToastView.create(context, context.getString(R.string.turn_off_after, minutes), 0).show2();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return;
                        }

                        dialog1.dismiss();
                    }
                })
                .onNegative((dialog12, which) -> {
                    dialog12.dismiss();
                }).show();

        setupInputFocus(dialog, input);
    }

    /**
     * While the field has focus, the keyboard is forced visible. Focus is requested when the
     * dialog shows, and the keyboard is hidden through the input's window token when the dialog is
     * dismissed. A null input installs nothing.
     */
    private void setupInputFocus(final MaterialDialog dialog, final EditText input) {

        if (input != null) {

            input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            dialog.setOnShowListener(dialog1 -> {
                input.requestFocus();
            });

            dialog.setOnDismissListener(dialog1 -> {
                final InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            });
        }
    }
}
