// Stand-in for the app-theme-engine (com.afollestad.appthemeengine) variant this app was built
// with; no registry serves it. An AppCompatActivity themed by the key that a() names: its style
// (ATEActivityThemeCustomizer), window background (built-in picture, custom picture with blur and
// dim, or the theme color), bar colors and views; it recreates when the key's values change.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer;
import com.beautycamera.stackblur.StackBlurManager;

import java.io.File;

public class ATEActivity extends AppCompatActivity {

    // The last custom background made, shared by all screens, and what it was made from.
    private static Bitmap background;
    private static String backgroundId;

    private long updateTime = -1;

    /** The theme key of this activity. */
    public String a() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (this instanceof ATEActivityThemeCustomizer) {
            int style = ((ATEActivityThemeCustomizer) this).b();
            if (style != 0)
                setTheme(style);
        }
        super.onCreate(savedInstanceState);
        updateTime = Config.lastChanged(this, a());
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyWindow(this, a());
        ATE.apply(this, a());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Config.lastChanged(this, a()) != updateTime) {
            updateTime = Config.lastChanged(this, a());
            recreate();
        }
    }

    /**
     * Gives the activity the status and navigation bar colors of its theme key again: the primary
     * color (darkened) where the key asks for colored bars, else a see-through status bar (the
     * window background shows behind it) and a black navigation bar.
     */
    public static void applySystemBars(Activity activity) {
        String key = activity instanceof ATEActivity ? ((ATEActivity) activity).a() : null;
        if (Build.VERSION.SDK_INT < 21)
            return;
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int primaryDark = darken(Config.d(activity, key));
        window.setStatusBarColor(Config.coloredStatusBar(activity, key) ? primaryDark : Color.TRANSPARENT);
        window.setNavigationBarColor(Config.coloredNavigationBar(activity, key) ? primaryDark : Color.BLACK);
    }

    /** Lays the activity out under a transparent status bar. */
    public static void setTranslucentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Sets the window background from the key: theme values 1..7 use the stored background
     * picture, 0 the custom picture (blurred and dimmed as stored) or else the primary color, and
     * any other value is a color itself.
     */
    static void applyWindow(Activity activity, String key) {
        applySystemBars(activity);
        Window window = activity.getWindow();
        int theme = Config.h(activity, key);
        if (theme >= 1 && theme <= 7) {
            int res = Config.backgroundRes(activity, key);
            if (res != 0) {
                window.setBackgroundDrawableResource(res);
                return;
            }
        } else if (theme == 0) {
            String path = Config.a(activity, key);
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                int blur = Config.b(activity, key);
                int alpha = Config.c(activity, key);
                String id = path + "|" + new File(path).lastModified() + "|" + blur + "|" + alpha;
                if (!id.equals(backgroundId)) {
                    background = loadBackground(activity, path, blur, alpha);
                    backgroundId = background != null ? id : null;
                }
                if (background != null) {
                    window.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), background));
                    return;
                }
            }
            window.setBackgroundDrawable(new ColorDrawable(Config.d(activity, key)));
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(theme >= 1 && theme <= 7 ? Config.d(activity, key) : theme));
    }

    /** Decodes the picture at about screen size, blurs it and lays black of coverAlpha over it. */
    static Bitmap loadBackground(Context context, String path, int blurRadius, int coverAlpha) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int sample = 1;
        while (options.outWidth / (sample * 2) >= metrics.widthPixels
                && options.outHeight / (sample * 2) >= metrics.heightPixels)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null)
            return null;
        Bitmap result = new StackBlurManager(decoded).process(blurRadius);
        if (decoded != result)
            decoded.recycle();
        if (coverAlpha > 0)
            new Canvas(result).drawColor(Color.argb(coverAlpha, 0, 0, 0));
        return result;
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.9f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
