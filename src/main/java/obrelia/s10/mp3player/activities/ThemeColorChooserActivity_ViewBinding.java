/*
 * Binds ThemeColorChooserActivity's preview, seek bar, list and layout views and routes three
 * buttons to its handlers. The constructor looks up every required id in the source hierarchy,
 * assigns it to the activity's field, and attaches a debouncing click listener to each button. The
 * three clickable views are also kept here, so unbind() can remove their listeners. unbind() nulls
 * all fourteen activity fields and may run only once.
 */
package obrelia.s10.mp3player.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class ThemeColorChooserActivity_ViewBinding implements Unbinder {
  private ThemeColorChooserActivity target;

  /**
   * Kept separately from the activity's subscribeButton field, so the listener can still be
   * removed after that field is nulled.
   */
  private View subscribeButtonView;
  private View rewardButtonView;
  /**
   * The change-background view has no field on the activity; this is its only reference.
   */
  private View changeBackgroundView;

  public ThemeColorChooserActivity_ViewBinding(final ThemeColorChooserActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_color_list, "field 'recyclerView'", RecyclerView.class);
    target.mPreviewHeader = Utils.findRequiredViewAsType(source, R.id.iv_preview_header, "field 'mPreviewHeader'", ImageView.class);
    target.mPreviewContent = Utils.findRequiredViewAsType(source, R.id.iv_preview_content, "field 'mPreviewContent'", ImageView.class);
    // Bound as a plain View without a cast; only its presence in the layout is required.
    target.mBottomLayout = Utils.findRequiredView(source, R.id.rl_bottom_area, "field 'mBottomLayout'");
    target.premiumIcon = Utils.findRequiredViewAsType(source, R.id.premium_icon, "field 'premiumIcon'", ImageView.class);
    // One lookup feeds both the subscribeButton field and the click binding to onClickSubscribe.
    view = Utils.findRequiredView(source, R.id.button_subscribe, "field 'subscribeButton' and method 'onClickSubscribe'");
    target.subscribeButton = view;
    subscribeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSubscribe();
      }
    });
    target.purchaseLayout = Utils.findRequiredView(source, R.id.purchase_layout, "field 'purchaseLayout'");
    // The reward button is stored as a plain View and sends its clicks to onClickWatchRewardVideo.
    view = Utils.findRequiredView(source, R.id.watch_reward_video, "field 'rewardButton' and method 'onClickWatchRewardVideo'");
    target.rewardButton = view;
    rewardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickWatchRewardVideo();
      }
    });
    target.themeTypeLayout = Utils.findRequiredView(source, R.id.theme_type_layout, "field 'themeTypeLayout'");
    target.backgroundSettingLayout = Utils.findRequiredView(source, R.id.background_setting_layout, "field 'backgroundSettingLayout'");
    // The blur and alpha seek bars are only bound here; their listeners and ranges come from
    // elsewhere.
    target.blurSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_blur, "field 'blurSeekBar'", SeekBar.class);
    target.alphaSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_alpha, "field 'alphaSeekBar'", SeekBar.class);
    target.previewContainer = Utils.findRequiredView(source, R.id.preview_container, "field 'previewContainer'");
    // A second RecyclerView besides recyclerView; both are required, so the layout must contain
    // both ids.
    target.primaryColorList = Utils.findRequiredViewAsType(source, R.id.primary_color_list, "field 'primaryColorList'", RecyclerView.class);
    // This view is required even though it is bound only to a method, so a layout without it fails
    // while binding.
    view = Utils.findRequiredView(source, R.id.change_background, "method 'onChangeBackgroundClicked'");
    changeBackgroundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChangeBackgroundClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ThemeColorChooserActivity target = this.target;
    // Rejects a repeated unbind before anything else is changed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mPreviewHeader = null;
    target.mPreviewContent = null;
    target.mBottomLayout = null;
    target.premiumIcon = null;
    target.subscribeButton = null;
    target.purchaseLayout = null;
    target.rewardButton = null;
    target.themeTypeLayout = null;
    target.backgroundSettingLayout = null;
    target.blurSeekBar = null;
    target.alphaSeekBar = null;
    target.previewContainer = null;
    target.primaryColorList = null;

    // All three listeners capture the activity, so they are cleared to release it from views that
    // may outlive it.
    subscribeButtonView.setOnClickListener(null);
    subscribeButtonView = null;
    rewardButtonView.setOnClickListener(null);
    rewardButtonView = null;
    changeBackgroundView.setOnClickListener(null);
    changeBackgroundView = null;
  }
}
