/*
 * Binds SubscriptionActivity's views and routes four clickable views to its handler methods;
 * unbind() nulls the fields and removes the listeners. Each click view is kept in its own field,
 * so its listener can still be removed after the activity's fields are cleared. A missing required
 * id throws while binding, and a second unbind() throws.
 */
package obrelia.s10.mp3player.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import obrelia.mp3player.R;

public class SubscriptionActivity_ViewBinding implements Unbinder {
  private SubscriptionActivity target;

  private View subscribeButtonView;
  private View closeButtonView;
  private View detailButtonView;
  private View premiumButtonView;

  public SubscriptionActivity_ViewBinding(final SubscriptionActivity target, View source) {
    this.target = target;

    View view;
    // The close button is both a field and a click source, so it is looked up once, cast to
    // ImageView, and then given the listener.
    view = Utils.findRequiredView(source, R.id.btn_close, "field 'closeButton' and method 'onCloseClick'");
    target.closeButton = Utils.castView(view, R.id.btn_close, "field 'closeButton'", ImageView.class);
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClick();
      }
    });
    // Bound as a plain View with no cast, because the activity field is declared as View.
    view = Utils.findRequiredView(source, R.id.btn_subscribe, "field 'subscribeButton' and method 'onSubscribeClicked'");
    target.subscribeButton = view;
    subscribeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSubscribeClicked();
      }
    });
    target.contentLayout = Utils.findRequiredViewAsType(source, R.id.content_layout, "field 'contentLayout'", TableLayout.class);
    target.subscriptionTextView = Utils.findRequiredViewAsType(source, R.id.subscription_price, "field 'subscriptionTextView'", TextView.class);
    // The premium label is also the premium button; its clicks go to onPremiumClicked.
    view = Utils.findRequiredView(source, R.id.btn_premium, "field 'premiumTextView' and method 'onPremiumClicked'");
    target.premiumTextView = Utils.castView(view, R.id.btn_premium, "field 'premiumTextView'", TextView.class);
    premiumButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPremiumClicked();
      }
    });
    // The detail link has no field on the activity; it is held here only so unbind() can remove
    // its listener.
    view = Utils.findRequiredView(source, R.id.subscription_detail, "method 'onSubscriptionDetailClicked'");
    detailButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSubscriptionDetailClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SubscriptionActivity target = this.target;
    // Clearing target first makes a second unbind() fail with this message.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.closeButton = null;
    target.subscribeButton = null;
    target.contentLayout = null;
    target.subscriptionTextView = null;
    target.premiumTextView = null;

    // Each listener captures the activity, so all four are removed to release it from the views.
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    subscribeButtonView.setOnClickListener(null);
    subscribeButtonView = null;
    premiumButtonView.setOnClickListener(null);
    premiumButtonView = null;
    detailButtonView.setOnClickListener(null);
    detailButtonView = null;
  }
}
