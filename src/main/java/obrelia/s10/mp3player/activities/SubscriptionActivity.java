/*
 * Lets the user buy either an ad-free subscription or a one-time premium purchase, and shows the
 * price of each. onCreate starts price queries through two lazily created BillingHelpers, shows
 * default prices until results arrive, and adjusts the content position once after the first
 * layout. onResume queries purchases again. Either success path sets the matching AppPreferences
 * flag and destroys the activity's ad managers. onDestroy unbinds the views, and the price
 * callbacks check for that before touching them.
 */
package obrelia.s10.mp3player.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.commons.inappbilling.BillingHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.ads.AlbumCardAdManager;
import obrelia.s10.mp3player.ads.BannerAdManager;
import obrelia.s10.mp3player.ads.InterstitialAdManager;
import obrelia.mp3player.utils.Logger;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.StatusBarUtils;
import obrelia.mp3player.utils.ViewUtils;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.LocaleUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SubscriptionActivity extends AppCompatActivity {

  @BindView(R.id.btn_close) ImageView closeButton;
  @BindView(R.id.btn_subscribe) View subscribeButton;
  @BindView(R.id.content_layout) TableLayout contentLayout;
  @BindView(R.id.subscription_price) TextView subscriptionTextView;
  @BindView(R.id.btn_premium) TextView premiumTextView;

  Unbinder unbinder;
  private BillingHelper subscriptionBilling;
  private BillingHelper premiumBilling;
  private Disposable layoutDisposable;
  /**
   * Read from the "extra_from" extra and -1 when it is absent. Only 0, 1 and 2 produce analytics
   * events; any other value sends no event.
   */
  private int fromSource;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subscription);
    ViewUtils.setupWindow(this);
    fromSource = getIntent().getIntExtra("extra_from", -1);
    unbinder = ButterKnife.bind(this);

    getSubscriptionBilling().querySkuDetails("subs", Collections.singletonList("obrelia.s10.mp3player.no_ads"), new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(int responseCode, List<SkuDetails> list) {
        // After unbind() in onDestroy the view is null, so a price result that arrives late is
        // ignored.
        if (subscriptionTextView == null) return;

        Log.d("IAB", "SkuDetail responseCode:" + responseCode);
        // A response code of 0 is treated as success; any other code keeps the default price text.
        if (responseCode != 0) return;

        if (list != null && list.size() > 0) {
          SkuDetails skuDetail = list.get(0);
          Log.d("IAB", skuDetail.toString());
          String price = skuDetail.getPrice();
          String currency = skuDetail.getPriceCurrencyCode();
          // The price and the currency code are joined with a space: a price of "$0.99" with code
          // "USD" gives "$0.99 USD", which then fills the string resource.
          subscriptionTextView.setText(getString(R.string.subscription_price, price + " " + currency));
        }
      }
    });

    getPremiumBilling().querySkuDetails("inapp", Collections.singletonList("obrelia.s10.mp3player.premium"), new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(int responseCode, List<SkuDetails> list) {
        // Same late-callback guard as for the subscription price, here on the premium label.
        if (premiumTextView == null) return;

        Log.d("IAB", "SkuDetail responseCode:" + responseCode);
        if (responseCode != 0) return;

        if (list != null && list.size() > 0) {
          SkuDetails skuDetail = list.get(0);
          Log.d("IAB", skuDetail.toString());
          String price = skuDetail.getPrice();
          String currency = skuDetail.getPriceCurrencyCode();
          premiumTextView.setText(getString(R.string.one_time_purchase, price + " " + currency));
        }
      }
    });

    // Layout passes are debounced by 30 ms, so the check runs on a settled height, and the result
    // is observed on the main thread before the layout params are touched.
    layoutDisposable = com.jakewharton.rxbinding2.view.RxView.globalLayouts(contentLayout)
        .debounce(30, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> {
          // When less than 160dp would remain on each side, pin the content by its top margin instead
          int top = DensityUtils.getScreenHeight(this) - contentLayout.getHeight();
          // Example: a screen 1920 px tall and content 1700 px tall give top = 220. If dpToPx(160)
          // returns 480, then 110 < 480, so topMargin becomes 220 − 480 = −260.
          if (top / 2 < DensityUtils.dpToPx(this, 160)) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            lp.topMargin = top - DensityUtils.dpToPx(this, 160);
            // Setting -1 removes the bottom-to-bottom constraint, so the top margin alone sets the
            // vertical position.
            lp.bottomToBottom = -1;
            contentLayout.setLayoutParams(lp);
          }
          // Disposing after the first result makes the adjustment run once; without it, each later
          // layout would lower the margin again.
          layoutDisposable.dispose();
        }, ThrowableExtension::printStackTrace);

    // Default prices shown until a successful query callback replaces them.
    subscriptionTextView.setText(getString(R.string.subscription_price, "USD $0.99"));
    premiumTextView.setText(getString(R.string.one_time_purchase, "USD $6.99"));
    StatusBarUtils.fitStatusBar(closeButton);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context with the saved language before the activity's resources are resolved,
    // so every string here follows that language.
    super.attachBaseContext(LocaleUtils.applyLocale(newBase, AppPreferences.getInstance(newBase).getLanguage()));
  }

  @OnClick(R.id.btn_close)
  public void onCloseClick() {
    closeActivity();
  }

  /**
   * Sends an event for the entry point, then starts the subscription purchase.
   */
  @OnClick(R.id.btn_subscribe)
  public void onSubscribeClicked() {
    // 付费订阅采用不同的角落入口
    if (fromSource == 0) {
      Analytics2.trackEvent(this, "付费订阅", "点击试用/设置页进入");
    } else if (fromSource == 1) {
      Analytics2.trackEvent(this, "付费订阅", "点击试用/皮肤页进入");
    } else if (fromSource == 2) {
      Analytics2.trackEvent(this, "付费订阅", "点击试用/Drawer菜单");
    }
    getSubscriptionBilling().purchase();
  }

  /**
   * Same entry-point event as for the subscription, followed by the one-time premium purchase.
   */
  @OnClick(R.id.btn_premium)
  public void onPremiumClicked() {
    // 付费订阅采用不同的角落入口
    if (fromSource == 0) {
      Analytics2.trackEvent(this, "付费订阅", "点击试用/设置页进入");
    } else if (fromSource == 1) {
      Analytics2.trackEvent(this, "付费订阅", "点击试用/皮肤页进入");
    } else if (fromSource == 2) {
      Analytics2.trackEvent(this, "付费订阅", "点击试用/Drawer菜单");
    }
    getPremiumBilling().purchase();
  }

  @OnClick(R.id.subscription_detail)
  public void onSubscriptionDetailClicked() {
    Intent intent = new Intent(this, WebActivity.class);
    intent.putExtra("Extra_URL", "https://policy.example/subscription_policy.html");
    startActivity(intent);
  }

  private void closeActivity() {
    finish();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Both products are checked again each time the activity comes back to the foreground, for
    // example after returning from the purchase flow.
    getSubscriptionBilling().queryPurchases();
    getPremiumBilling().queryPurchases();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unbinding nulls the price views; the pending billing callbacks rely on that to do nothing.
    unbinder.unbind();
    layoutDisposable.dispose();

    // The helpers are created lazily, so each is destroyed only if it was created.
    if (subscriptionBilling != null) {
      subscriptionBilling.destroy();
    }

    if (premiumBilling != null) {
      premiumBilling.destroy();
    }
  }

  /**
   * Created on first use and reused after that, so querying prices, purchasing, checking purchases
   * and destroying all act on one instance.
   */
  private BillingHelper getSubscriptionBilling() {
    if (subscriptionBilling == null) {
      final Activity activity = this;
      subscriptionBilling = new BillingHelper(this, "obrelia.s10.mp3player.no_ads", "subs", new BillingHelper.PurchaseCallback() {

        @Override
        public void onPurchased() {
          Log.e("iab", "subscription purchased succeed");
          Logger.getInstance(activity).log("subscription purchased succeed");
          // The flag and the ad teardown apply only the first time, so repeated purchase checks on
          // resume do nothing once the user is marked ad-free.
          if (!AppPreferences.getInstance(activity).isNoAdUser()) {
            onSubscriptionPurchased();
          }
        }

        @Override
        public void onNotPurchased() {
          Log.e("iab", "subscription not purchased");
          Logger.getInstance(activity).log("remove ads not purchased");
        }

        @Override
        public void onPurchaseSucceeded() {
          // 付费订阅采用不同的角落入口
          if (fromSource == 0) {
            Analytics2.trackEvent(activity, "付费订阅", "订阅成功/设置页进入");
          } else if (fromSource == 1) {
            Analytics2.trackEvent(activity, "付费订阅", "订阅成功/皮肤页进入");
          } else if (fromSource == 2) {
            Analytics2.trackEvent(activity, "付费订阅", "订阅成功/Drawer菜单");
          }

          Log.e("iab", "Purchase success");
          Logger.getInstance(activity).log("Purchase success");
          // A fresh purchase sets the flag without checking it and then closes the screen.
          onSubscriptionPurchased();
          closeActivity();
        }
      });
    }
    return subscriptionBilling;
  }

  /**
   * Same lazy pattern as the subscription helper, for the "inapp" premium product.
   */
  private BillingHelper getPremiumBilling() {
    if (premiumBilling == null) {
      final Activity activity = this;
      premiumBilling = new BillingHelper(this, "obrelia.s10.mp3player.premium", "inapp", new BillingHelper.PurchaseCallback() {

        @Override
        public void onPurchased() {
          Log.e("iab", "premium purchased succeed");
          Logger.getInstance(activity).log("premium purchased succeed");

          // Guarded by the VIP flag, so repeated purchase checks don't repeat the teardown.
          if (!AppPreferences.getInstance(activity).isVipUser()) {
            onPremiumPurchased();
          }
        }

        @Override
        public void onNotPurchased() {
          Log.e("iab", "premium not purchased");
          Logger.getInstance(activity).log("premium not purchased");
        }

        @Override
        public void onPurchaseSucceeded() {
          // 付费订阅采用不同的角落入口
          if (fromSource == 0) {
            Analytics2.trackEvent(activity, "Premium付费", "付费成功/设置页进入");
          } else if (fromSource == 1) {
            Analytics2.trackEvent(activity, "Premium付费", "付费成功/皮肤页进入");
          } else if (fromSource == 2) {
            Analytics2.trackEvent(activity, "Premium付费", "付费成功/Drawer菜单");
          }

          Log.e("iab", "Purchase success");
          Logger.getInstance(activity).log("Purchase success");
          // Marks the user as VIP and tears down ads before closing.
          onPremiumPurchased();
          closeActivity();
        }
      });
    }
    return premiumBilling;
  }

  private void onSubscriptionPurchased() {
    // The flag is written before the ad managers are destroyed.
    AppPreferences.getInstance(this).setNoAdUser(true);

    unregisterPurchaseListeners();
  }

  private void onPremiumPurchased() {
    // Same order as the subscription path, but sets the VIP flag.
    AppPreferences.getInstance(this).setVipUser(true);

    unregisterPurchaseListeners();
  }

  /**
   * Despite its name, this destroys the interstitial, album card, banner and cover ad managers for
   * this activity.
   */
  private void unregisterPurchaseListeners() {
    InterstitialAdManager.getInstance().release(this);
    AlbumCardAdManager.getInstance().destroy(this);
    BannerAdManager.getInstance().destroy(this);
    obrelia.s10.mp3player.ads.CoverAdManager.getInstance().destroy(this);
    obrelia.s10.mp3player.ads.AdBannerManager.getInstance().destroy(this);
  }

}
