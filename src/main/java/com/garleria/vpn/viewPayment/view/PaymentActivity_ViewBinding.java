/*
 * Connects PaymentActivity's annotated fields to views in its layout, forwards clicks on eight of
 * those views to PaymentActivity.onClick, and undoes all of this in unbind. The constructor looks
 * up each required view by id and checks its type wherever the field is narrower than View. It
 * keeps the clickable views in private fields so unbind can later remove their listeners. unbind
 * clears the activity's fields and those listeners once, and rejects a second call.
 */
package com.garleria.vpn.viewPayment.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garleria.vpn.R;

/**
 * Holds the bound activity and its eight clickable views from construction until unbind.
 */
public class PaymentActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled first in unbind, so a null value means the bindings were
   * already cleared.
   */
  private PaymentActivity target;

  private View txtHaveSubscriptionView;
  private View privacyView;
  private View sub01View;
  private View sub02View;
  private View sub03View;
  private View sub04View;
  private View sub05View;
  private View openWebSiteView;

  public PaymentActivity_ViewBinding(PaymentActivity target) {
    // Uses the window's decor view as the root, so every lookup searches the whole window.
    this(target, target.getWindow().getDecorView());
  }

  public PaymentActivity_ViewBinding(final PaymentActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing under source, so a layout lacking any listed
    // view fails here rather than leaving a field null.
    view = Utils.findRequiredView(source, R.id.txtHaveSubscription, "field 'txtHaveSubscription' and method 'onClick'");
    // castView throws, naming the field, if the view is not a TextView; the description strings
    // only feed these error messages.
    target.txtHaveSubscription = Utils.castView(view, R.id.txtHaveSubscription, "field 'txtHaveSubscription'", TextView.class);
    txtHaveSubscriptionView = view;
    // Every listener forwards to the same onClick, which sorts views by id or tag.
    // DebouncingOnClickListener drops a click that arrives before the previous one is re-enabled,
    // and its enabled flag is shared, so a click on one bound view briefly blocks the others too.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy, "field 'privacy' and method 'onClick'");
    target.privacy = Utils.castView(view, R.id.privacy, "field 'privacy'", TextView.class);
    privacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sub01, "field 'sub01' and method 'onClick'");
    // Slot fields are typed as plain View, so no cast is needed.
    target.sub01 = view;
    sub01View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sub02, "field 'sub02' and method 'onClick'");
    target.sub02 = view;
    sub02View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sub03, "field 'sub03' and method 'onClick'");
    target.sub03 = view;
    sub03View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sub04, "field 'sub04' and method 'onClick'");
    target.sub04 = view;
    sub04View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sub05, "field 'sub05' and method 'onClick'");
    target.sub05 = view;
    sub05View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views without a click handler are assigned but not kept here, since unbind has no listener
    // of theirs to remove.
    target.subsLayout = Utils.findRequiredView(source, R.id.subsLayout, "field 'subsLayout'");
    target.noBillingLayout = Utils.findRequiredView(source, R.id.noBillingLayout, "field 'noBillingLayout'");
    // findRequiredViewAsType combines the lookup and the type check done in two steps for the
    // clickable views above.
    target.bannerBest = Utils.findRequiredViewAsType(source, R.id.bannerBest, "field 'bannerBest'", ImageView.class);
    target.sub01Title = Utils.findRequiredViewAsType(source, R.id.sub01Title, "field 'sub01Title'", TextView.class);
    target.sub02Title = Utils.findRequiredViewAsType(source, R.id.sub02Title, "field 'sub02Title'", TextView.class);
    target.sub3Title = Utils.findRequiredViewAsType(source, R.id.sub3Title, "field 'sub3Title'", TextView.class);
    target.sub4Title = Utils.findRequiredViewAsType(source, R.id.sub4Title, "field 'sub4Title'", TextView.class);
    target.sub5Title = Utils.findRequiredViewAsType(source, R.id.sub5Title, "field 'sub5Title'", TextView.class);
    target.sub01SubTitle = Utils.findRequiredViewAsType(source, R.id.sub01SubTitle, "field 'sub01SubTitle'", TextView.class);
    target.sub02SubTitle = Utils.findRequiredViewAsType(source, R.id.sub02SubTitle, "field 'sub02SubTitle'", TextView.class);
    target.sub3SubTitle = Utils.findRequiredViewAsType(source, R.id.sub3SubTitle, "field 'sub3SubTitle'", TextView.class);
    target.sub4SubTitle = Utils.findRequiredViewAsType(source, R.id.sub4SubTitle, "field 'sub4SubTitle'", TextView.class);
    target.sub5SubTitle = Utils.findRequiredViewAsType(source, R.id.sub5SubTitle, "field 'sub5SubTitle'", TextView.class);
    target.txtTitle = Utils.findRequiredView(source, R.id.txtTitle, "field 'txtTitle'");
    target.viewPaymentInfo = Utils.findRequiredView(source, R.id.viewPaymentInfo, "field 'viewPaymentInfo'");
    target.bannerSub1 = Utils.findRequiredViewAsType(source, R.id.bannerSub1, "field 'bannerSub1'", ImageView.class);
    target.bannerSub3 = Utils.findRequiredViewAsType(source, R.id.bannerSub3, "field 'bannerSub3'", ImageView.class);
    target.bannerSub2 = Utils.findRequiredViewAsType(source, R.id.bannerSub2, "field 'bannerSub2'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.openWebSite, "field 'openWebSite' and method 'onClick'");
    // Checked as a Button because that is the field's declared type.
    target.openWebSite = Utils.castView(view, R.id.openWebSite, "field 'openWebSite'", Button.class);
    openWebSiteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copying to a local and nulling target before clearing makes a second unbind throw instead of
    // touching views that were already released.
    PaymentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields stops the activity from holding its views after unbind.
    target.txtHaveSubscription = null;
    target.privacy = null;
    target.sub01 = null;
    target.sub02 = null;
    target.sub03 = null;
    target.sub04 = null;
    target.sub05 = null;
    target.subsLayout = null;
    target.noBillingLayout = null;
    target.bannerBest = null;
    target.sub01Title = null;
    target.sub02Title = null;
    target.sub3Title = null;
    target.sub4Title = null;
    target.sub5Title = null;
    target.sub01SubTitle = null;
    target.sub02SubTitle = null;
    target.sub3SubTitle = null;
    target.sub4SubTitle = null;
    target.sub5SubTitle = null;
    target.txtTitle = null;
    target.viewPaymentInfo = null;
    target.bannerSub1 = null;
    target.bannerSub3 = null;
    target.bannerSub2 = null;
    target.openWebSite = null;

    // Removing each listener drops its reference to the activity; clearing the stored view then
    // leaves this binding holding no views.
    txtHaveSubscriptionView.setOnClickListener(null);
    txtHaveSubscriptionView = null;
    privacyView.setOnClickListener(null);
    privacyView = null;
    sub01View.setOnClickListener(null);
    sub01View = null;
    sub02View.setOnClickListener(null);
    sub02View = null;
    sub03View.setOnClickListener(null);
    sub03View = null;
    sub04View.setOnClickListener(null);
    sub04View = null;
    sub05View.setOnClickListener(null);
    sub05View = null;
    openWebSiteView.setOnClickListener(null);
    openWebSiteView = null;
  }
}
