/*
 * Shows a short themed message bar, with an optional check icon, inside the current activity's
 * layout and removes it two seconds later. create and createWithChecker call setup and then
 * inflate2, which builds the view from the stored message and flag, so setup must come first.
 * show2 attaches the view to a chosen container and posts this object as the Runnable whose run
 * detaches it. If the stored context is not an Activity, a system Toast with the given duration is
 * shown instead. If the context has been collected, nothing is shown.
 */
package obrelia.mp3player.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.ThemeHelper;

import java.lang.ref.WeakReference;

public class ToastView implements Runnable {
    View view = null;
    AlertDialog dialog = null;
    TextView textView = null;
    ImageView checkerView = null;
    int[] location = new int[2];
    String message;
    int duration;
    boolean showChecker;
    /**
     * Held weakly so a pending ToastView does not keep the context reachable.
     */
    WeakReference<Context> contextRef;

    private void setup(String msg, int duration, boolean showCheckder) {
        this.message = msg;
        this.duration = duration;
        this.showChecker = showCheckder;
    }

    public void inflate2(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.fragment_toast, null);
        textView = (TextView) view.findViewById(R.id.tv_prompt);
        checkerView = (ImageView) view.findViewById(R.id.iv_checker);
        int bgColor = Config.B(context, ThemeHelper.getThemeKey(context));
        view.setBackgroundColor(bgColor);
        // create always passes true, so only createWithChecker can hide the icon.
        if (!showChecker)
            checkerView.setVisibility(View.GONE);
        textView.setText(message);
    }

    private void showInContainer(View view) {
        Context context = contextRef.get();
        if (context != null) {
            if (context instanceof Activity) {
                View container;
                Activity activity = (Activity) context;
                Window window = activity.getWindow();
                View viewFragmentHook = null;
                if (context instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) context;
                    // A toast_position anchor inside the fragment currently in fragment_container
                    // takes precedence over one found in the activity window.
                    Fragment fragment = fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null && fragment.getView() != null) {
                        viewFragmentHook = fragment.getView().findViewById(R.id.toast_position);
                    }
                }
                if (viewFragmentHook != null)
                    container = viewFragmentHook;
                else
                    container = window.findViewById(R.id.toast_position);
                // Only RelativeLayout or FrameLayout anchors are used. A missing anchor, or one of
                // another type, is replaced below.
                boolean isRefContainer = container != null && (container instanceof RelativeLayout || container instanceof FrameLayout);
                int statusBarHeight = 0;
                if (!isRefContainer) {
                    // No usable anchor: fall back to the root view, offset below the status bar
                    container = window.findViewById(Window.ID_ANDROID_CONTENT).getRootView();
                    // The root view covers the status bar area, so the message is pushed below it.
                    // The offset is applied only when that root is a FrameLayout.
                    statusBarHeight = MpUtils.getStatusBarHeight(context);
                }
                ViewGroup.LayoutParams layoutParams;
                // A FrameLayout gets top gravity, so the message sits at its top edge. Any other
                // container gets plain match-width, wrap-height parameters.
                if (container instanceof FrameLayout) {
                    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    FrameLayout.LayoutParams frLayoutParam = (FrameLayout.LayoutParams) layoutParams;
                    frLayoutParam.gravity = Gravity.TOP;
                    if (statusBarHeight != 0)
                        frLayoutParam.topMargin = statusBarHeight;
                } else {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                ((ViewGroup) container).addView(view, layoutParams);
                // The in-layout display time is fixed at 2000 ms. duration only affects the Toast
                // fallback.
                container.postDelayed(this, 2000);
            } else {
                Toast.makeText(context, message, duration).show();
            }
        }
    }

    public void show2() {
        showInContainer(view);
    }

    public static ToastView create(Context context,String msg,int duration) {
        ToastView view = new ToastView();
        view.setup(msg, duration, true);
        view.inflate2(context);
        return view;
    }

    /**
     * Same as create, except the caller chooses whether the check icon is shown.
     */
    public static ToastView createWithChecker(Context context,String msg,boolean showCheckder,int duration) {
        ToastView view = new ToastView();
        view.setup(msg, duration, showCheckder);
        view.inflate2(context);
        return view;
    }

    // Removes the toast view once its display time is over
    @Override
    public void run() {
        // Detaches the view from whichever parent it was added to. If the view is not attached,
        // nothing happens.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(view);
    }
}
