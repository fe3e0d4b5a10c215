/*
 * Lets the user choose the app's skin and previews the choice live before it takes effect. A
 * horizontal list holds the picture entry (-2), an optional stored-background entry (0), bundled
 * backgrounds 1 to 7 and plain colors, and tapping an entry repaints two cached LayerDrawables:
 * the theme layer behind the preview (background image under a black dimming layer) and the cover
 * layer over the preview content (content bitmap under a tinted cover). Picking a picture runs the
 * system picker, then UCrop, then a settings panel with blur, dimming and primary-color controls.
 * Save blurs and dims the picture with Glide, takes a palette color, and hands everything to
 * ThemeHelper.applyCustomTheme. Special themes show a premium badge and a purchase panel unless
 * the user is ad-free/VIP or has unlocked that skin.
 */
package obrelia.s10.mp3player.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.Config;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.yalantis.ucrop.UCrop;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.CircleCropTransform;
import com.zjs.glidetransform.ColorFilterTransformation;
import com.zjs.glidetransform.RoundedCornerTransform;
import com.zjs.palette.PaletteBuilder;
import com.obrobex.baseadlib.config.AdConfig;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.DebugFlags;
import obrelia.mp3player.utils.FormatUtils;
import obrelia.mp3player.utils.LocaleUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;
import obrelia.mp3player.utils.UriPathResolver;
import obrelia.mp3player.utils.WrapLinearLayoutManager;
import obrelia.s10.mp3player.ads.AdBannerManager;
import obrelia.s10.mp3player.ads.AlbumCardAdManager;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.ads.InterstitialAdManager;
import obrelia.s10.mp3player.adapters.PrimaryColorsAdapter;
import obrelia.s10.mp3player.adapters.ThemeColorListAdapter;
import obrelia.s10.mp3player.storage.ArtworkStorage;
import obrelia.s10.mp3player.model.ThemeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤颜色选择
 */
public class ThemeColorChooserActivity extends AppCompatActivity implements
		ThemeColorListAdapter.ThemeColorListener {

	@BindView(R.id.theme_type_layout)
	View themeTypeLayout;
	@BindView(R.id.background_setting_layout)
	View backgroundSettingLayout;
	@BindView(R.id.primary_color_list)
	RecyclerView primaryColorList;
	@BindView(R.id.preview_container)
	View previewContainer;
	@BindView(R.id.iv_preview_header)
	ImageView mPreviewHeader;
	@BindView(R.id.iv_preview_content)
	ImageView mPreviewContent;
	@BindView(R.id.rv_color_list)
	RecyclerView recyclerView;
	@BindView(R.id.premium_icon)
	ImageView premiumIcon;
	ActionBar actionBar;
	@BindView(R.id.purchase_layout)
	View purchaseLayout;
	@BindView(R.id.seekbar_blur)
	SeekBar blurSeekBar;
	@BindView(R.id.seekbar_alpha)
	SeekBar alphaSeekBar;
	@BindView(R.id.rl_bottom_area)
	View mBottomLayout;
	@BindView(R.id.watch_reward_video)
	View rewardButton;
	@BindView(R.id.button_subscribe)
	View subscribeButton;
	/**
	 * Theme id of the current choice: 0 for the stored background, 1 to 7 for bundled backgrounds,
	 * or a color int taken from the theme_colors array; applyThemeStyle switches on exactly these
	 * ranges.
	 */
	private int themeColor;
	private int customPrimaryColor;
	/**
	 * Alpha, 0 to 255, of the black dimming layer over the background; the alpha seek bar writes
	 * it with a max of 255.
	 */
	private int coverAlpha;
	/**
	 * Blur radius used for the background; the blur seek bar writes it with a max of 40.
	 */
	private int blurRadius;
	private String backgroundPath;
	/**
	 * Output of the last crop; createArtworkFileUri keeps this file when it prunes the artwork
	 * folder.
	 */
	private Uri cropOutputUri;
	private Unbinder unbinder;
	private MenuItem saveMenuItem;
	private MenuItem loaderMenuItem;
	/**
	 * Built once by getThemeLayer and reused, so later layer edits show on the preview that
	 * already holds it.
	 */
	private LayerDrawable themeLayerDrawable;
	private LayerDrawable coverLayerDrawable;
	/**
	 * Timing and count state for checkDebugTapSequence.
	 */
	long lastTapTime = 0;
	int tapCount = 0;
	/**
	 * 当前选择的theme color对应在列表中的位置
	 */
	private int selectPosition = 0;
	/**
	 * Position held before the latest tap, so onColorSelected can find the theme that was just
	 * left.
	 */
	private int oldPosition = 0;
	/**
	 * Holds the list load and seek bar streams; cleared in onDestroy.
	 */
	private CompositeDisposable subscriptions = new CompositeDisposable();
	/**
	 * Null until the list load in loadThemeColorList delivers on the main thread; every getColors
	 * call here depends on that having happened.
	 */
	ThemeColorListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_color_chooser);

		unbinder = ButterKnife.bind(this);
		// Stored values load first so that saved instance state, restored next, overrides them;
		// backgroundPath is not in the Bundle and always comes from Config.
		loadThemeValues();

		if (savedInstanceState != null) {
			restoreSettings(savedInstanceState);
		}
		// Needs coverAlpha already set, because the first getThemeLayer call fixes the dimming
		// layer's alpha from it.
		setupPreviewBackground();
		setupToolbarAndSeekBars();
		applyThemeStyle(themeColor);
		lockPremiumThemes();
	}

	/**
	 * Calls clearSkinPremium for ids 4 to 7, skipping the current theme; for example, with
	 * themeColor 5 it clears 4, 6 and 7.
	 */
	private void lockPremiumThemes() {
		// 除当前主题外，锁定 4-7 号主题
		for (int colorId = 4; colorId < 8; colorId++) {
			if (themeColor != colorId) {
				AppPreferences.getInstance(this).clearSkinPremium(colorId);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unbinder.unbind();
		// Disposing here stops a pending list load or seek bar event from reaching views that have
		// just been unbound.
		subscriptions.clear();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		saveSettings(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Keys must match those read in restoreSettings; backgroundPath and cropOutputUri are not
	 * saved.
	 */
	private void saveSettings(Bundle outState) {
		outState.putInt("blur", blurRadius);
		outState.putInt("coverAlpha", coverAlpha);
		outState.putInt("selectedCustomPrimaryColor", customPrimaryColor);
		outState.putInt("selectedThemeColor", themeColor);
		outState.putInt("selectPosition", selectPosition);
		outState.putInt("oldPosition", oldPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void restoreSettings(Bundle savedInstanceState) {
		// Each missing key falls back to 0, which as a theme id selects the stored-background
		// style.
		blurRadius = savedInstanceState.getInt("blur", 0);
		coverAlpha = savedInstanceState.getInt("coverAlpha", 0);
		customPrimaryColor = savedInstanceState.getInt("selectedCustomPrimaryColor", 0);
		themeColor = savedInstanceState.getInt("selectedThemeColor", 0);
		selectPosition = savedInstanceState.getInt("selectPosition", 0);
		oldPosition = savedInstanceState.getInt("oldPosition", 0);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context in the saved language, so resources inflated by this activity use
		// that locale.
		super.attachBaseContext(LocaleUtils.applyLocale(newBase, AppPreferences.getInstance(newBase)
				.getLanguage()));
	}

	private void setupPreviewBackground() {
		getWindow().setBackgroundDrawable(null);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// The container and the content view take the cached layers, so later changes go through
		// getThemeLayer and getCoverLayer rather than new backgrounds.
		previewContainer.setBackground(getThemeLayer());
		mPreviewContent.setBackground(getCoverLayer());
	}

	private void loadThemeValues() {
		// Every field is filled from a Config call under the same theme key, so all values
		// describe the theme that is stored now.
		String key = obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
		themeColor = Config.h(this, key);
		customPrimaryColor = Config.d(this, key);
		blurRadius = Config.b(this, key);
		coverAlpha = Config.c(this, key);
		backgroundPath = Config.a(this, key);
	}

	@OnClick(R.id.button_subscribe)
	public void onClickSubscribe() {
		Analytics2.trackEvent(this, "付费订阅", "入口/皮肤主题");
		Intent intent = new Intent(this, SubscriptionActivity.class);
		intent.putExtra("extra_from", 1);
		startActivity(intent);
	}

	@OnClick(R.id.watch_reward_video)
	public void onClickWatchRewardVideo() {
		// Records the theme id (first of the pair) of the entry at selectPosition, not the
		// position itself, before opening the reward ad screen.
		PlayerBroadcasts.rewardSkinId = (Integer) ((Pair<?,?>) mAdapter.getColors().get(selectPosition)).first;
		Intent intent = new Intent(this, RewardAdActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics2.trackPageView(this, "皮肤主题选择页面");
	}

	private void setupToolbarAndSeekBars() {
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.theme);
		}
		recyclerView.setItemAnimator(null);
		loadThemeColorList();
		
		// 隐蔽的DEBUG入口：仅 adTest 渠道启用
		if ("online".equals("adTest")) {
			mPreviewHeader.setOnClickListener(v -> openDebugAdActivity());
		}

		// Tints both seek bars' tracks and thumbs with the same yellow used for the menu icons.
		int yellow = getResources().getColor(R.color.alert_theme_yellow);
		blurSeekBar.getProgressDrawable().setColorFilter(yellow, PorterDuff.Mode.SRC_ATOP);
		blurSeekBar.getThumb().setColorFilter(yellow, PorterDuff.Mode.SRC_ATOP);
		alphaSeekBar.getProgressDrawable().setColorFilter(yellow, PorterDuff.Mode.SRC_ATOP);
		alphaSeekBar.getThumb().setColorFilter(yellow, PorterDuff.Mode.SRC_ATOP);
	}

	private void loadThemeColorList() {
		// The list is built on the io scheduler because buildThemeColorItems waits on a Glide
		// future for the thumbnail. The loop keeps the last index whose id equals themeColor, and
		// selectPosition keeps its old value if none matches.
		subscriptions.add(Single.fromCallable(() -> {
			List<Pair<Integer, Drawable>> objectList = buildThemeColorItems();
			for (int i = 0; i < objectList.size(); i++) {
				// Example: with a stored background the ids run -2, 0, 1, 2, 3 and so on, so
				// themeColor 3 gives position 4; without one they run -2, 1, 2, 3, giving position
				// 3.
				if (themeColor == (int) objectList.get(i).first) {
					selectPosition = i;
				}
			}
			return objectList;
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(items -> {
					// A new adapter is made on every call, so a later reload after Save rebuilds
					// the whole list, thumbnail included.
					recyclerView.setLayoutManager(new WrapLinearLayoutManager(
						ThemeColorChooserActivity.this, LinearLayoutManager.HORIZONTAL, false));
					mAdapter = new ThemeColorListAdapter(ThemeColorChooserActivity.this, items,
						ThemeColorChooserActivity.this, selectPosition);
					recyclerView.setAdapter(mAdapter);
		}, Throwable::printStackTrace));
	}

	/**
	 * Ids are added in order: -2 for the picture entry, 0 only when a background path is stored, 1
	 * to 7 for the bundled previews, and then colors whose id is the color int itself.
	 */
	private List<Pair<Integer, Drawable>> buildThemeColorItems() {
		List<Pair<Integer, Drawable>> colorItems = new ArrayList<>();

		TypedArray themeColors = getResources().obtainTypedArray(R.array.theme_colors);
		colorItems.add(Pair.create(-2, AppCompatResources.getDrawable(this, R.drawable.icon_custom_background)));
		String backgroundPath = Config.a(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this));
		if (!TextUtils.isEmpty(backgroundPath)) {
			// The thumbnail is a 48dp circle with a corner radius of a quarter of that size; for
			// example, 144 px at 3x density gives a radius of 36.
			int iconSize = DensityUtils.dpToPx(this, 48.0F);
			try {
				colorItems.add(Pair.create(0, Glide.with(this).load(backgroundPath)
						.transform(new BitmapTransformation[]{new CircleCropTransform(this, iconSize),
								new RoundedCornerTransform(this, iconSize / 4, 0)})
						.into(iconSize, iconSize)
						.get()));
			} catch (Throwable t) {
				// If the thumbnail fails to load, entry 0 still appears, with the generic picture
				// icon, so the positions after it do not shift.
				colorItems.add(Pair.create(0, AppCompatResources.getDrawable(this, R.drawable.icon_custom_background)));
				t.printStackTrace();
			}
		}

		colorItems.add(Pair.create(1, AppCompatResources.getDrawable(this, R.drawable.theme_bg_0_preview)));
		colorItems.add(Pair.create(2, AppCompatResources.getDrawable(this, R.drawable.theme_bg_1_preview)));
		colorItems.add(Pair.create(3, AppCompatResources.getDrawable(this, R.drawable.theme_bg_2_preview)));
		colorItems.add(Pair.create(4, AppCompatResources.getDrawable(this, R.drawable.theme_bg_3_preview)));
		colorItems.add(Pair.create(5, AppCompatResources.getDrawable(this, R.drawable.theme_bg_4_preview)));
		colorItems.add(Pair.create(6, AppCompatResources.getDrawable(this, R.drawable.theme_bg_5_preview)));
		colorItems.add(Pair.create(7, AppCompatResources.getDrawable(this, R.drawable.theme_bg_6_preview)));

		Drawable colorMask = AppCompatResources.getDrawable(this, R.drawable.round_theme_color);

		// Starts at index 7 of theme_colors, so the array's first seven entries are never listed
		// here.
		for (int i = 7; i < themeColors.length(); i++) {
			int color = themeColors.getColor(i, 0);
			// Each circle is a new drawable made from the mask's constant state, then painted with
			// SRC so it shows as one solid color.
			Drawable circleDrawable = colorMask.mutate().getConstantState()
					.newDrawable(getResources());
			circleDrawable.setColorFilter(color, PorterDuff.Mode.SRC);
			colorItems.add(Pair.create(color, circleDrawable));
		}

		// The TypedArray goes back to the pool only after every color has been read from it.
		themeColors.recycle();

		return colorItems;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the current theme is special, this re-checks on return (for example, after the
		// reward ad) whether the purchase panel still applies, and leaves it alone while the
		// background panel is open.
		if (ThemeHelper.isSpecialTheme(themeColor)) {
			if (!AppPreferences.getInstance(this).isAdFreeOrVip() &&
					!AppPreferences.getInstance(this).isSkinPremium(themeColor)) {
				if (backgroundSettingLayout.getVisibility() == View.VISIBLE) {
					return;
				}
				purchaseLayout.setVisibility(View.VISIBLE);
			} else {
				purchaseLayout.setVisibility(View.GONE);
			}
		}
	}

	// ==================== 隐蔽的广告测试/调试入口 ====================
	// 触发方式：快速点击顶部预览图 10 次（间隔 <700ms）
	// 打开后自动开启 DEBUG 模式，供调试使用
	private void openDebugAdActivity() {
		// Once DebugFlags.enabled is set, every call goes straight through; before that, only a
		// completed tap run opens the screen.
		if (DebugFlags.enabled || checkDebugTapSequence()) {
			if (!DebugFlags.enabled) {
				DebugFlags.enabled = true;
				Toast.makeText(this, "DEBUG ON", Toast.LENGTH_SHORT).show();
			}
			try {
				Intent intent = new Intent();
				// The class is named by string under the app package, and a failed start is only
				// logged.
				intent.setClassName(getPackageName(), getPackageName() + ".adtest.DebugAdActivity");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first tap only stamps the time. Each later tap within 700 ms of the one before adds one,
	 * and the tenth such tap returns true and resets the count, so the run takes 11 quick taps. A
	 * slower gap clears only lastTapTime, and tapCount keeps its value.
	 */
	private boolean checkDebugTapSequence() {
		long now = SystemClock.elapsedRealtime();
		if (lastTapTime == 0) {
			lastTapTime = now;
		} else if (now - lastTapTime < 700) {
			tapCount++;
			lastTapTime = now;
			if (tapCount >= 10) {
				tapCount = 0;
				return true;
			}
		} else {
			lastTapTime = 0L;
		}
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every call, so item visibility goes back to
		// the XML state and is set again below.
		menu.clear();
		getMenuInflater().inflate(R.menu.song_edit_menu, menu);
		saveMenuItem = menu.findItem(R.id.menu_save);
		loaderMenuItem = menu.findItem(R.id.menu_loader);
		try {
			saveMenuItem.getIcon().setColorFilter(getResources().getColor(R.color.alert_theme_yellow),
				PorterDuff.Mode.SRC_ATOP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Drawable loaderIcon = null;
		try {
			loaderIcon = loaderMenuItem.getIcon();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loaderIcon != null) {
			try {
				// Mutating first keeps the yellow tint off other users of the same icon; the icon
				// must implement Animatable because it is cast and started.
				loaderIcon.mutate();
				loaderIcon.setColorFilter(getResources().getColor(R.color.alert_theme_yellow),
					PorterDuff.Mode.SRC_ATOP);
				loaderMenuItem.setIcon(loaderIcon);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			((Animatable) loaderMenuItem.getIcon()).start();
		}
		// Save is shown only while the background settings panel is on screen.
		if (backgroundSettingLayout != null && backgroundSettingLayout.isShown()) {
			saveMenuItem.setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// While the loader is visible a save is running, so the up button is ignored until the
			// palette callback hides it.
			if (loaderMenuItem.isVisible()) {
				return true;
			}
			// confirmExitBackground returns false when it only closes the settings panel, so
			// finish runs only from the theme list.
			if (confirmExitBackground()) {
				finish();
			}
			return true;
		case R.id.menu_save:
			if (backgroundSettingLayout.isShown()) {
				// The loader replaces Save until the palette callback below runs; that callback,
				// not the empty target, finishes the save.
				saveMenuItem.setVisible(false);
				loaderMenuItem.setVisible(true);
				final String themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
				PlayerBroadcasts.lastStatus = backgroundPath;

				Glide.with(this)
						.load(PlayerBroadcasts.lastStatus)
						.transform(new BitmapTransformation[]{
								new BlurTransformation(this, blurRadius, Math.max(1, blurRadius / 4)),
								new ColorFilterTransformation(this, Color.argb(coverAlpha, 0, 0, 0))
						})
						.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
						.listener(PaletteBuilder.from(PlayerBroadcasts.lastStatus)
								.generate(p -> {
									// Each lookup falls back only while the result still equals
									// this preferred value, so it survives only if vibrant, muted,
									// dark vibrant and dark muted all return it.
									int preferredPrimaryColor = -14669251;
									int color = p.getVibrantColor(preferredPrimaryColor);
									if (color == preferredPrimaryColor) {
										color = p.getMutedColor(preferredPrimaryColor);
									}
									if (color == preferredPrimaryColor) {
										color = p.getDarkVibrantColor(preferredPrimaryColor);
									}
									if (color == preferredPrimaryColor) {
										color = p.getDarkMutedColor(preferredPrimaryColor);
									}

									loaderMenuItem.setVisible(false);
									// Both stored values are read before applyCustomTheme, so the
									// checks below compare the state before and after the save.
									String oldBackground = Config.a(this, themeKey);
									int origTheme = Config.h(this, themeKey);
									ThemeHelper.applyCustomTheme(this, customPrimaryColor,
											backgroundPath, coverAlpha, blurRadius, color);
									com.afollestad.appthemeengine.ATE.markChanged((Context) this, themeKey);
									restoreThemeTypeLayout();

									// A changed picture means the thumbnail in entry 0 is stale
									// and the list is rebuilt; otherwise the adapter is only
									// refreshed if the stored theme id changed.
									if (!oldBackground.equals(backgroundPath)) {
										loadThemeColorList();
									} else if (origTheme != Config.h(this, themeKey)) {
										mAdapter.refreshColors();
									}
								}))
						.into(new SimpleTarget() {
							@Override
							public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation animation) {
							}
						});
				return true;
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a save is in progress, as with the up button.
		if (loaderMenuItem.isVisible()) {
			return;
		}
		if (confirmExitBackground()) {
			super.onBackPressed();
		}
	}

	private boolean confirmExitBackground() {
		// Inside the settings panel this undoes unsaved preview edits from stored config and
		// returns false to stay on screen; the locals shadow the fields, so this.blurRadius and
		// this.coverAlpha are the preview values.
		if (backgroundSettingLayout.isShown()) {
			String themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
			int themeColor = Config.h(this, themeKey);
			// Stored theme 0: the background reloads only if its path or blur differs, and the
			// dimming layer is reset only if its alpha differs.
			if (themeColor == 0) {
				String newBackgroundPath = Config.a(this, themeKey);
				int blurRadius = Config.b(this, themeKey);
				if (!newBackgroundPath.equals(backgroundPath) || this.blurRadius != blurRadius) {
					backgroundPath = Config.a(this, themeKey);
					this.blurRadius = blurRadius;
					loadBackgroundImage();
				}

				int coverAlpha = Config.c(this, themeKey);
				if (this.coverAlpha != coverAlpha) {
					this.coverAlpha = coverAlpha;
					getThemeLayer()
							.findDrawableByLayerId(R.id.preview_layer_alpha)
							.setAlpha(this.coverAlpha);
					getThemeLayer().invalidateSelf();
				}
			} else {
				// Any other stored theme is redrawn, and the list is refreshed to show it.
				applyThemeStyle(themeColor);
				mAdapter.refreshColors();
			}
			restoreThemeTypeLayout();
			return false;
		} else {
			// On leaving the theme list, the stored theme id is logged in hex.
			Analytics2.trackEvent(this, "皮肤主题", "类型#" + (FormatUtils.toHex(Config.h(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this)))));
			return true;
		}
	}

	/**
	 * Undoes showBackgroundSettings and puts back the 41dp bottom margin it removed; saveMenuItem
	 * must already exist, since the menu is prepared before it is used here.
	 */
	private void restoreThemeTypeLayout() {
		backgroundSettingLayout.setVisibility(View.GONE);
		themeTypeLayout.setVisibility(View.VISIBLE);
		Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_24);
		actionBar.setHomeAsUpIndicator(drawable);
		actionBar.setTitle(R.string.theme);
		saveMenuItem.setVisible(false);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
		layoutParams.bottomMargin = DensityUtils.dpToPx(this, 41);
		previewContainer.setLayoutParams(layoutParams);
	}

	private void applyPreviewBackground(int backgroundId) {
		mPreviewHeader.setColorFilter(null);
		// Replaces the container background, so the cached theme layer is not shown again until
		// applyCustomTheme sets it.
		previewContainer.setBackgroundResource(backgroundId);
	}

	private void selectThemeByPosition(int position) {
		applyThemeStyle((int) ((Pair<?,?>) mAdapter.getColors().get(position)).first);
	}

	private void applyThemeStyle(int selectColor) {
		int prevColor = ThemeHelper.getThemeColor(this);
		// The white header is used when a color entry (id outside 0 to 7) differs from the stored
		// theme; everything else gets the other header.
		if (selectColor != prevColor && (selectColor < 0 || selectColor > 7)) {
			mPreviewHeader.setImageResource(R.drawable.preview_header_for_white);
		} else {
			mPreviewHeader.setImageResource(R.drawable.preview_header_others);
		}
		switch (selectColor) {
		case 0:
			applyCustomTheme();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			Resources resources = getResources();
			// For bundled backgrounds the cover is tinted with prevColor, the stored theme color,
			// not with the entry just chosen.
			applyPreviewBackground(ThemeHelper.getThemeBackground(selectColor));
			getCoverLayer()
					.setDrawableByLayerId(R.id.preview_layer_content,
							resources.getDrawable(R.drawable.preview_content_bmp));
			getCoverLayer()
					.findDrawableByLayerId(R.id.preview_layer_cover)
					.setColorFilter(prevColor, PorterDuff.Mode.SRC_IN);
			getCoverLayer().invalidateSelf();
			break;
		default:
			// Plain colors drop the background, use the white content bitmap and tint the header
			// with the chosen color.
			previewContainer.setBackground(null);

			Resources res = getResources();
			getCoverLayer()
					.setDrawableByLayerId(R.id.preview_layer_content,
							res.getDrawable(R.drawable.preview_content_white));

			getCoverLayer()
					.findDrawableByLayerId(R.id.preview_layer_cover)
					.setColorFilter(prevColor, PorterDuff.Mode.SRC_IN);

			mPreviewHeader.setColorFilter(selectColor, PorterDuff.Mode.DST_ATOP);
			getCoverLayer().invalidateSelf();
			break;
		}
		// Runs for every branch, so the premium badge and purchase panel always follow the last
		// style applied.
		updatePremiumState(selectColor);
	}

	private void updatePremiumState(int selectColor) {
		// Special and locked with no ad-free/VIP shows the panel; it animates in only if hidden,
		// so repeated taps do not replay the animation.
		if (ThemeHelper.isSpecialTheme(selectColor)) {
			premiumIcon.setVisibility(View.VISIBLE);
			if (AppPreferences.getInstance(this).isAdFreeOrVip()) {
				purchaseLayout.setVisibility(View.GONE);
			} else {
				if (AppPreferences.getInstance(this).isSkinPremium(selectColor)) {
					purchaseLayout.setVisibility(View.GONE);
				} else {
					if (purchaseLayout.getVisibility() == View.VISIBLE) {
						return;
					}
					animatePurchaseLayoutIn();
				}
			}
			
		} else {
			purchaseLayout.setVisibility(View.GONE);
			premiumIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the cached theme layer back on the container and swaps both cover layers for fresh
	 * drawables, tinting the cover with customPrimaryColor before the blurred background reloads.
	 */
	private void applyCustomTheme() {
		LayerDrawable layerDrawable = getThemeLayer();
		LayerDrawable coverLayer = getCoverLayer();
		previewContainer.setBackground(layerDrawable);
		Resources resources = getResources();
		coverLayer.setDrawableByLayerId(R.id.preview_layer_content,
				resources.getDrawable(R.drawable.preview_content_bmp));
		coverLayer.setDrawableByLayerId(R.id.preview_layer_cover,
				resources.getDrawable(R.drawable.preview_content_cover));
		coverLayer.findDrawableByLayerId(R.id.preview_layer_cover).setColorFilter(
				customPrimaryColor, PorterDuff.Mode.SRC_IN);
		coverLayer.invalidateSelf();

		mPreviewHeader.setColorFilter(null);
		loadBackgroundImage();
	}

	private void animatePurchaseLayoutIn() {
		AnimatorSet animatorSet = new AnimatorSet();

		// Grows from zero width while sliding up 40dp into place over 250 ms.
		float endOffset = DensityUtils.dpToPx(this, 40);
		animatorSet
				.play(ObjectAnimator.ofFloat(purchaseLayout, "scaleX", 0.0f, 1.0f))
				.with(ObjectAnimator.ofFloat(purchaseLayout, "translationY", endOffset, 0));
		animatorSet.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());
		animatorSet.setDuration(250);

		animatorSet.start();
		purchaseLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onColorSelected(int selectColor) {
		selectThemeByPosition(selectColor);

		oldPosition = selectPosition;
		selectPosition = selectColor;
		themeColor = (int) ((Pair<?,?>) mAdapter.getColors().get(selectPosition)).first;

		AppPreferences prefs = AppPreferences.getInstance(this);
		int oldTheme = (int) ((Pair<?,?>) mAdapter.getColors().get(oldPosition)).first;
		// Only a theme that is not special, or is unlocked, becomes the last available one, so
		// that value never names a locked theme.
		// -2 is the picture entry, where the default theme starts; it names no theme to go back to.
		if (oldTheme != -2 && (!ThemeHelper.isSpecialTheme(oldTheme) || prefs.isSkinPremium(oldTheme))) {
			prefs.setLastNotPremiumTheme(oldTheme);
		}
		// Returns before the ad managers are destroyed when the new entry is special and the user
		// is not ad-free/VIP.
		if (ThemeHelper.isSpecialTheme(((int) ((Pair<?,?>) mAdapter.getColors().get(selectPosition)).first)) &&
				!prefs.isAdFreeOrVip()) {
			return;
		}

		AlbumCardAdManager.getInstance().destroy(this);
		BannerAdManager.getInstance().destroy(this);
		AdBannerManager.getInstance().destroy(this);
	}

	@Override
	public void onCustomSelected() {
		pickImage();
	}

	@Override
	public void onDefaultSelected() {
		// Makes the stored background the current choice, previews it, and passes the current
		// custom values to ThemeHelper.applyCustomTheme.
		themeColor = 0;
		selectPosition = 2;
		applyCustomTheme();
		ThemeHelper.applyCustomTheme(this, 
				 customPrimaryColor, backgroundPath, coverAlpha, blurRadius,
				 Config.e(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this)));
		updatePremiumState(0);
	}

	/**
	 * One request code serves both pick routes, so onActivityResult treats them the same.
	 */
	private static final int REQ_CODE_PICK_IMAGE = 902;

	private void pickImage() {
		// ACTION_PICK is tried first; if nothing can handle it, or starting it throws, a
		// GET_CONTENT chooser for openable images is used instead.
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");

			PackageManager packageManager = getPackageManager();
			if(intent.resolveActivity(packageManager) != null) {
				startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
			} else {
				launchContentChooser();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			launchContentChooser();
		}
	}

	private void launchContentChooser() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(Intent.createChooser(intent, null), REQ_CODE_PICK_IMAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK results with data go on: crop output becomes backgroundPath and opens the settings
		// panel, and a picked image is sent to crop. Cancelled results are ignored, and crop
		// errors show a toast.
		if (resultCode == RESULT_OK) {
			if(data == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			if (requestCode == UCrop.REQUEST_CROP) {
				cropOutputUri = UCrop.getOutput(data);
				this.backgroundPath = UriPathResolver.resolve(this, cropOutputUri);
				onCropFinished();
			} else {
				switch (requestCode) {
					case REQ_CODE_PICK_IMAGE:
						Uri uri = data.getData();
						if (uri == null) {
							return;
						}
						startCrop(uri);
						break;
				}
			}
		} else if (resultCode == UCrop.RESULT_ERROR) {
			Throwable cropError = UCrop.getError(data);
			if (cropError != null) {
				Log.e("ThemeActivity", "handleCropError: ", cropError);
				Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void startCrop(Uri uri) {
		// When ads are enabled, Glide's memory cache and the ad managers are released before the
		// crop screen opens.
		if (AdConfig.getInstance().isEnabled(this)) {
			Glide.get(this).clearMemory();
			BannerAdManager.getInstance().destroy(this);
			AlbumCardAdManager.getInstance().destroy(this);
			InterstitialAdManager.getInstance().release(this);
		}
		int screenWidth = DensityUtils.getScreenWidth(this);
		int screenHeight = DensityUtils.getScreenHeight(this);
		// The crop is held to the screen's aspect ratio and capped at 800 by 1440 pixels, then
		// written as JPEG with the bottom controls hidden.
		UCrop uCrop = UCrop.of(uri, createArtworkFileUri())
				.withAspectRatio(screenWidth, screenHeight)
				.withMaxResultSize(800, 1440);

		UCrop.Options options = new UCrop.Options();
		options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
		options.setHideBottomControls(true);
		options.setShowCropFrame(true);

		uCrop = uCrop.withOptions(options);

		uCrop.start(this);
	}

	private Uri createArtworkFileUri() {
		// Deletes every artwork file except the stored background and the last crop output, then
		// makes a new file named by the current time in milliseconds; equals is called on the
		// stored path, so that value must not be null.
		File artworkDir = new File(ArtworkStorage.getArtworkDir(this));
		if (!artworkDir.exists()) {
			artworkDir.mkdirs();
		} else {
			if (artworkDir.isDirectory()) {
				File[] children = artworkDir.listFiles();
				if (children != null) {
					String backgroundPath = Config.a(this, obrelia.mp3player.utils.ThemeHelper.getThemeKey(this));
					for (File file : children) {
						if (!backgroundPath.equals(file.getAbsolutePath()) &&
								(cropOutputUri == null || !file.getAbsolutePath().equals(cropOutputUri.getPath()))) {
							file.delete();
						}
					}
				}
			}
		}
		File artworkFile = new File(artworkDir, System.currentTimeMillis() + ".artwork");
		if (!artworkFile.exists()) {
			try {
				artworkFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Uri.fromFile(artworkFile);
	}

	/**
	 * Layer 0 starts transparent and is swapped for the blurred picture by loadBackgroundImage;
	 * layer 1 is opaque black whose alpha is coverAlpha at first build and then set by the seek
	 * bar.
	 */
	private LayerDrawable getThemeLayer() {
		if (themeLayerDrawable == null) {
			ColorDrawable colorDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
			ColorDrawable alphaDrawable = new ColorDrawable(Color.argb(255, 0, 0, 0));
			alphaDrawable.setAlpha(coverAlpha);
			Drawable[] drawables = {colorDrawable, alphaDrawable};
			LayerDrawable layerDrawable = new LayerDrawable(drawables);

			layerDrawable.setId(0, R.id.preview_layer_background);
			layerDrawable.setId(1, R.id.preview_layer_alpha);
			themeLayerDrawable = layerDrawable;
		}
		return themeLayerDrawable;
	}

	/**
	 * Layer 0 is the content bitmap and layer 1 the cover tinted with the primary color; the ids
	 * let later code swap or tint each layer in place.
	 */
	private LayerDrawable getCoverLayer() {
		if (coverLayerDrawable == null) {
			Drawable[] drawables = {
					getResources().getDrawable(R.drawable.preview_content_bmp),
					getResources().getDrawable(R.drawable.preview_content_cover)};
			LayerDrawable layerDrawable = new LayerDrawable(drawables);
			layerDrawable.setId(0, R.id.preview_layer_content);
			layerDrawable.setId(1, R.id.preview_layer_cover);

			this.coverLayerDrawable = layerDrawable;
		}
		return coverLayerDrawable;
	}

	private void loadBackgroundImage() {
		// Loads with the application context, and the result becomes the theme layer's background
		// layer, using the same max(1, radius/4) rule as Save.
		Glide.with(getApplicationContext())
				.load(backgroundPath)
				.transform(new BitmapTransformation[]{new BlurTransformation(this, blurRadius, Math.max(1, blurRadius / 4))})
				.into(new SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
					@Override
					public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super
							com.bumptech.glide.load.resource.drawable.GlideDrawable> animation) {
						getThemeLayer().setDrawableByLayerId(R.id.preview_layer_background, resource);
						getThemeLayer().invalidateSelf();
					}
				});
	}

	private void onCropFinished() {
		// Shows the new crop in custom style, opens the settings panel, and treats the choice as
		// theme 0 for the premium check.
		applyCustomTheme();

		showBackgroundSettings();

		updatePremiumState(0);
	}

	/**
	 * Switches to the settings panel, drops the preview's bottom margin to 0, and seeds the seek
	 * bars with the current blur and alpha.
	 */
	public void showBackgroundSettings() {
		actionBar.setTitle("");
		Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_close_24);
		actionBar.setHomeAsUpIndicator(drawable);

		backgroundSettingLayout.setVisibility(View.VISIBLE);
		themeTypeLayout.setVisibility(View.GONE);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
		layoutParams.bottomMargin = 0;
		previewContainer.setLayoutParams(layoutParams);

		blurSeekBar.setMax(40);
		obrelia.mp3player.utils.ThemeHelper.getThemeKey(this);
		blurSeekBar.setProgress(this.blurRadius);

		alphaSeekBar.setProgress(this.coverAlpha);
		// Each blur change stores the new radius and reloads the blurred picture; LATEST and
		// distinctUntilChanged drop stale or repeated events.
		subscriptions.add(com.jakewharton.rxbinding2.widget.RxSeekBar.changeEvents(blurSeekBar)
				.toFlowable(io.reactivex.BackpressureStrategy.LATEST)
				.distinctUntilChanged()
				.ofType(SeekBarChangeEvent.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(seekBarChangeEvent -> {
					blurRadius = blurSeekBar.getProgress();

					loadBackgroundImage();
				}));

		alphaSeekBar.setMax(255);
		subscriptions.add(com.jakewharton.rxbinding2.widget.RxSeekBar.changeEvents(alphaSeekBar)
				.toFlowable(io.reactivex.BackpressureStrategy.LATEST)
				.distinctUntilChanged()
				.ofType(SeekBarChangeEvent.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(seekBarChangeEvent -> {
					// Alpha changes only repaint the dimming layer, with no reload.
					coverAlpha = alphaSeekBar.getProgress();
					getThemeLayer()
							.findDrawableByLayerId(R.id.preview_layer_alpha)
							.setAlpha(coverAlpha);
					getThemeLayer().invalidateSelf();
				}));

		if (saveMenuItem != null) {
			saveMenuItem.setVisible(true);
		}

		// The primary color row is built only once; each tap retints the cover layer and sets
		// customPrimaryColor, which Save later passes on.
		if(primaryColorList.getAdapter() == null) {
			primaryColorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			PrimaryColorsAdapter adapter = new PrimaryColorsAdapter(ThemeHelper.getPresetColors(), color -> {
				customPrimaryColor = color;
				getCoverLayer().findDrawableByLayerId(R.id.preview_layer_cover).setColorFilter(
						customPrimaryColor,
						PorterDuff.Mode.SRC_IN);
				getCoverLayer().invalidateSelf();
			});
			primaryColorList.setAdapter(adapter);
		}
	}

	@OnClick(R.id.change_background)
	public void onChangeBackgroundClicked() {
		pickImage();
	}
}
