/*
 * Shows a dimmed, fullscreen power-saving screen for the YouTube player. onCreateView sets window
 * flags, binds views, wires two slide controls and a back-key handler, then runs setupUi,
 * setupPlayerListener and loadBackground in that order. The shared player view from
 * YoutubePlayerManager is moved into playerContainer, and a PlayerCallback refreshes title and
 * artist when the video id changes. Brightness and keep-screen-on are changed on creation and
 * restored in onDestroyView, which relies on setupUi having captured originalBrightness first.
 * Leaving always goes through openPlayer, which either pops the back stack when a
 * MiniPlayerFragment is present or starts YoutubePlayerActivity.
 */
package obrelia.s10.mp3player.youtube.fragment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.BaseFragment2;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.youtube.activity.YoutubePlayerActivity;
import obrelia.s10.mp3player.youtube.media.ThumbnailUrls;
import obrelia.s10.mp3player.youtube.model.Tracker;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;

import musicplayer.youtube.player.listeners.PlayerCallback;
import musicplayer.youtube.player.listeners.PlayerListener;
import musicplayer.youtube.slidetoact.SlideView;

public class PowerSavingFragment extends BaseFragment2
{

    @BindView(R.id.root_view)
    View rootView;

    @BindView(R.id.slide_to_next)
    SlideView slideView;

    @BindView(R.id.player_container)
    FrameLayout playerContainer;

    @BindView(R.id.song_title)
    TextView songTitle;

    @BindView(R.id.song_artist)
    TextView songArtist;

    @BindView(R.id.slide_unlock)
    SlideView slideUnlock;

    @BindView(R.id.activity_title)
    TextView titleTextView;

    @BindView(R.id.background_image)
    ImageView backgroundView;

    private Unbinder unbinder;

    /**
     * Captured in onCreateView and read only by keepImmersiveMode; setupFullscreen reads
     * Build.VERSION.SDK_INT directly.
     */
    private int sdkVersion;

    /**
     * Both cached from getActivity() in onCreateView and still used in onDestroyView to undo the
     * window changes.
     */
    private Window window;
    private FragmentActivity activity;

    /**
     * Window brightness read in setupUi before it is lowered, written back in onDestroyView.
     */
    private float originalBrightness;
    /**
     * Id of the track whose text is shown; onVideoId compares against it so the labels are
     * rewritten only on a change.
     */
    private String currentSongId;
    /**
     * Kept so the same instance can be removed from the player view in onDestroyView.
     */
    private PlayerListener playerListener;

    public PowerSavingFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        activity = getActivity();
        window = activity.getWindow();
        // Hides the status bar and keeps the display awake while this screen is shown;
        // FLAG_KEEP_SCREEN_ON is cleared again in onDestroyView.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View view = inflater.inflate(R.layout.player_power_saving, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Forces the root to the full screen width in pixels, whatever the container's own layout
        // params say.
        rootView.getLayoutParams().width = DensityUtils.getScreenWidth(activity);
        com.afollestad.appthemeengine.ATE.apply(activity, ThemeHelper.getThemeKey(activity), rootView);

        // Completing this slide skips to the next track, then resets the slider so it can be used
        // again.
        slideView.setOnFinishListener(() -> {
            Analytics2.trackEvent(activity, "Youtube省电模式", "切歌操作次数");
            YoutubePlayerManager.getInstance().playNext();
            slideView.reset();
        });

        // Completing the unlock slide leaves this screen the same way the back key does.
        slideUnlock.setOnFinishListener(this::openPlayer);

        // These need the views bound and window and activity set above, so they must stay after
        // ButterKnife.bind and the field assignments.
        setupUi();
        setupPlayerListener();
        loadBackground();

        // Back is consumed and routed to openPlayer; other keys return false and fall through. A
        // view's key listener only receives keys while that view has focus.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                openPlayer();
                return true;
            }
            return false;
        });
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Analytics2.trackPageView(getActivity(), "省电模式界面");
    }

    public void openPlayer()
    {
        // When a fragment tagged with MiniPlayerFragment's class name exists, the top back stack
        // entry is popped instead of starting the player activity.
        String tag = MiniPlayerFragment.class.getSimpleName();
        if (activity.getSupportFragmentManager().findFragmentByTag(tag) != null) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            Intent intent = new Intent(activity, YoutubePlayerActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing YoutubePlayerActivity in the task,
            // finishing activities above it, rather than creating a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The player view is shared through YoutubePlayerManager, so it is attached again on each
        // resume when the container has no child.
        attachPlayerView();
    }

    private void attachPlayerView()
    {
        if (!isAdded() || playerContainer == null) {
            return;
        }
        // An empty container is the only check; if it already has a child the player is taken as
        // attached and nothing is done.
        if (playerContainer.getChildCount() < 1) {
            YoutubePlayerManager.getInstance().attachPlayerTo(playerContainer);
        }
    }

    @OnClick(R.id.develop_with_youtube)
    public void onDevelopWithYoutubeClicked()
    {
        // Ignores a click that arrives after the fragment is detached.
        if (!isAdded()) {
            return;
        }
        // Only the positive button leads to openInYoutube; cancel just closes the dialog.
        new MaterialDialog.Builder(activity)
                .content(R.string.watch_video_on_youtube)
                .positiveText(R.string.button_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive((dialog, which) -> this.openInYoutube())
                .show();
    }

    private void loadBackground()
    {
        if (!isAdded()) {
            return;
        }

        // Without a current track there is no id to build a thumbnail URL from, so the existing
        // background stays.
        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (tracker == null) {
            return;
        }

        // The application context keeps the request off this fragment's lifecycle; the isAdded
        // checks in the listener cover callbacks that arrive late.
        Context context = AppContext.getInstance().getAppContext();
        Glide.with(context)
                .load(ThumbnailUrls.getDefaultThumbnailUrl(tracker.getId()))
                .centerCrop()
                .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>()
                {
                    @Override
                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource)
                    {
                        // Returning true tells Glide the failure is handled, so it sets no error
                        // drawable; the default artwork is loaded instead unless the fragment is
                        // already detached.
                        if (!isAdded()) {
                            return true;
                        }
                        loadDefaultBackground(context);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                            boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        if (!isAdded()) {
                            return true;
                        }

                        // Clears the root's own background so the blurred image shows through;
                        // returning false lets Glide place the image into backgroundView.
                        if (rootView != null) {
                            rootView.setBackground(null);
                        }
                        return false;
                    }
                })
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BlurTransformation(context, 8, 1),
                        new ColorFilterTransformation(context, 0x77000000)})
                .crossFade()
                .into(backgroundView);
    }

    private void loadDefaultBackground(Context context)
    {
        // Fallback after a failed thumbnail load, with the same crop, tint and crossfade as
        // loadBackground.
        Glide.with(context)
                .load(obrelia.s10.mp3player.youtube.R.drawable.ic_music_default_big)
                .listener(new com.bumptech.glide.request.RequestListener<Integer, com.bumptech.glide.load.resource.drawable.GlideDrawable>()
                {
                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Integer model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                            boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        if (rootView != null) {
                            rootView.setBackground(null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Integer model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource)
                    {
                        // Returning false leaves a failure of the fallback to Glide's default
                        // handling.
                        return false;
                    }
                })
                .centerCrop()
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BlurTransformation(context, 8, 4),
                        new ColorFilterTransformation(context, 0x77000000)})
                .crossFade()
                .into(backgroundView);
    }

    private void openInYoutube()
    {
        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (tracker == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // startActivity throws when no app can handle the URI; the exception is caught and logged,
        // so the dialog action then does nothing visible.
        intent.setData(ThumbnailUrls.getWatchUri(tracker.getId()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void setupUi()
    {
        // Moves the shared player view into this screen's container, then sizes the container.
        YoutubePlayerManager.getInstance().attachPlayerTo(playerContainer);
        resizePlayerContainer(playerContainer);

        updateSongInfo();
        // Must be read before setScreenBrightness below, otherwise onDestroyView would restore the
        // dimmed value.
        originalBrightness = window.getAttributes().screenBrightness;
        // screenBrightness is a fraction from 0 to 1, so 10/255 is about 0.039, a near-minimum
        // level that affects this window only.
        setScreenBrightness(activity, 10.0f / 255.0f);
        // setupFullscreen sets bar flags and visibility, then keepImmersiveMode overwrites the
        // visibility flags with the immersive set, so this order decides the final state.
        setupFullscreen();
        keepImmersiveMode();
    }

    private void setupPlayerListener()
    {
        playerListener = new PlayerCallback()
        {
            @Override
            public void onVideoId(String songId)
            {
                // Also true when no track was recorded yet, since currentSongId stays null until
                // updateSongInfo finds a track.
                if (currentSongId == null || !currentSongId.equals(songId)) {
                    updateSongInfo();
                }
            }
        };
        // removeListener in onDestroyView needs getPlayerView(activity) to return this same view
        // so the listener is actually detached.
        YoutubePlayerManager.getInstance().getPlayerView(activity).addListener(playerListener);
    }

    /**
     * Changes only the given activity's window attributes, not the system-wide brightness setting.
     */
    public static void setScreenBrightness(Activity activity, float brightness)
    {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    private void updateSongInfo()
    {
        Tracker tracker = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (tracker == null) {
            return;
        }
        // Recorded before the text is set so onVideoId compares against the track now shown.
        currentSongId = tracker.getId();

        songTitle.setText(tracker.getTitle());
        songArtist.setText(tracker.getArtist());
    }

    private void resizePlayerContainer(FrameLayout playerContainer)
    {
        float percent = 0.8f;
        // Width is 80% of the screen and height follows 16:9; for a 1080-pixel-wide screen that
        // gives 864 by 486.
        int width = (int) (DensityUtils.getScreenWidth(activity) * percent);
        int height = width * 9 / 16;
        ViewGroup.LayoutParams layoutParams = playerContainer.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        playerContainer.setLayoutParams(layoutParams);
    }

    private void setupFullscreen()
    {
        // On API 21 and up the bars become transparent with content laid out beneath them; on 19
        // and 20 only a translucent status bar is set; older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams
                            .FLAG_TRANSLUCENT_NAVIGATION);
            //noinspection all
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View
                    .SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void keepImmersiveMode()
    {
        // Sticky immersive mode hides both bars; a swipe from the edge shows them only for a
        // while.
        if (sdkVersion >= 19) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            final View decorView = window.getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Once the fullscreen bit is cleared, the full immersive flag set is applied
                    // again so the bars hide once more.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView()
    {
        // Runs before unbind and super so the listener, screen flag and brightness are undone
        // while activity and window are still referenced.
        YoutubePlayerManager.getInstance().getPlayerView(activity).removeListener(playerListener);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setScreenBrightness(activity, originalBrightness);
        unbinder.unbind();
        super.onDestroyView();
    }

}
