/*
 * Inflates the content_payment layout, whose root is a ConstraintLayout, and gathers twenty-eight
 * of its descendants into public final fields. Both inflate overloads route through bind, and bind
 * can also be called on a tree the caller inflated itself. bind looks up each view by id in a
 * fixed order and fails on the first one it cannot find, so a returned binding never holds a null
 * field. The private constructor sets the fields once and they never change.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;

public final class ContentPaymentBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind produces it by casting the view it was
   * given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bannerBest;

  @NonNull
  public final ImageView bannerSub1;

  @NonNull
  public final ImageView bannerSub2;

  @NonNull
  public final ImageView bannerSub3;

  @NonNull
  public final LinearLayout noBillingLayout;

  @NonNull
  public final Button openWebSite;

  @NonNull
  public final LinearLayout paymentLayout;

  @NonNull
  public final TextView privacy;

  @NonNull
  public final LinearLayout sub01;

  @NonNull
  public final TextView sub01SubTitle;

  @NonNull
  public final TextView sub01Title;

  @NonNull
  public final LinearLayout sub02;

  @NonNull
  public final TextView sub02SubTitle;

  @NonNull
  public final TextView sub02Title;

  @NonNull
  public final LinearLayout sub03;

  @NonNull
  public final LinearLayout sub04;

  @NonNull
  public final LinearLayout sub05;

  @NonNull
  public final TextView sub3SubTitle;

  @NonNull
  public final TextView sub3Title;

  @NonNull
  public final TextView sub4SubTitle;

  @NonNull
  public final TextView sub4Title;

  @NonNull
  public final TextView sub5SubTitle;

  @NonNull
  public final TextView sub5Title;

  @NonNull
  public final LinearLayout subsLayout;

  @NonNull
  public final TextView txtHaveSubscription;

  @NonNull
  public final TextView txtNoBilling;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final LinearLayout viewPaymentInfo;

  /**
   * Only bind calls this constructor, after every lookup has succeeded, so the NonNull annotations
   * on the parameters hold. The arguments are positional, so adding a view means changing this
   * list, the field list and the call in bind in the same order.
   */
  private ContentPaymentBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bannerBest,
      @NonNull ImageView bannerSub1, @NonNull ImageView bannerSub2, @NonNull ImageView bannerSub3,
      @NonNull LinearLayout noBillingLayout, @NonNull Button openWebSite,
      @NonNull LinearLayout paymentLayout, @NonNull TextView privacy, @NonNull LinearLayout sub01,
      @NonNull TextView sub01SubTitle, @NonNull TextView sub01Title, @NonNull LinearLayout sub02,
      @NonNull TextView sub02SubTitle, @NonNull TextView sub02Title, @NonNull LinearLayout sub03,
      @NonNull LinearLayout sub04, @NonNull LinearLayout sub05, @NonNull TextView sub3SubTitle,
      @NonNull TextView sub3Title, @NonNull TextView sub4SubTitle, @NonNull TextView sub4Title,
      @NonNull TextView sub5SubTitle, @NonNull TextView sub5Title,
      @NonNull LinearLayout subsLayout, @NonNull TextView txtHaveSubscription,
      @NonNull TextView txtNoBilling, @NonNull TextView txtTitle,
      @NonNull LinearLayout viewPaymentInfo) {
    this.rootView = rootView;
    this.bannerBest = bannerBest;
    this.bannerSub1 = bannerSub1;
    this.bannerSub2 = bannerSub2;
    this.bannerSub3 = bannerSub3;
    this.noBillingLayout = noBillingLayout;
    this.openWebSite = openWebSite;
    this.paymentLayout = paymentLayout;
    this.privacy = privacy;
    this.sub01 = sub01;
    this.sub01SubTitle = sub01SubTitle;
    this.sub01Title = sub01Title;
    this.sub02 = sub02;
    this.sub02SubTitle = sub02SubTitle;
    this.sub02Title = sub02Title;
    this.sub03 = sub03;
    this.sub04 = sub04;
    this.sub05 = sub05;
    this.sub3SubTitle = sub3SubTitle;
    this.sub3Title = sub3Title;
    this.sub4SubTitle = sub4SubTitle;
    this.sub4Title = sub4Title;
    this.sub5SubTitle = sub5SubTitle;
    this.sub5Title = sub5Title;
    this.subsLayout = subsLayout;
    this.txtHaveSubscription = txtHaveSubscription;
    this.txtNoBilling = txtNoBilling;
    this.txtTitle = txtTitle;
    this.viewPaymentInfo = viewPaymentInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere; the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static ContentPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater derive layout params for the
    // root from that parent without adding it. Attaching, if asked, happens in the next step, so a
    // null parent with attachToParent true throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.content_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already-inflated view tree. At the end it casts rootView to ConstraintLayout, so
   * a root of another type throws a ClassCastException even after every lookup has succeeded.
   */
  @NonNull
  public static ContentPaymentBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    // id is reassigned just before each lookup, so on a break it holds the id of the first view
    // not found. For example, if bannerBest and bannerSub1 are found but bannerSub2 is not, id is
    // R.id.bannerSub2 and the later lookups never run.
    missingId: {
      id = R.id.bannerBest;
      ImageView bannerBest = ViewBindings.findChildViewById(rootView, id);
      if (bannerBest == null) {
        break missingId;
      }

      id = R.id.bannerSub1;
      ImageView bannerSub1 = ViewBindings.findChildViewById(rootView, id);
      if (bannerSub1 == null) {
        break missingId;
      }

      id = R.id.bannerSub2;
      ImageView bannerSub2 = ViewBindings.findChildViewById(rootView, id);
      if (bannerSub2 == null) {
        break missingId;
      }

      id = R.id.bannerSub3;
      ImageView bannerSub3 = ViewBindings.findChildViewById(rootView, id);
      if (bannerSub3 == null) {
        break missingId;
      }

      id = R.id.noBillingLayout;
      LinearLayout noBillingLayout = ViewBindings.findChildViewById(rootView, id);
      if (noBillingLayout == null) {
        break missingId;
      }

      id = R.id.openWebSite;
      Button openWebSite = ViewBindings.findChildViewById(rootView, id);
      if (openWebSite == null) {
        break missingId;
      }

      // The lookup uses the resource id payment_layout, so the Java field name and the layout id
      // differ here; renaming one does not rename the other.
      id = R.id.payment_layout;
      LinearLayout paymentLayout = ViewBindings.findChildViewById(rootView, id);
      if (paymentLayout == null) {
        break missingId;
      }

      id = R.id.privacy;
      TextView privacy = ViewBindings.findChildViewById(rootView, id);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.sub01;
      LinearLayout sub01 = ViewBindings.findChildViewById(rootView, id);
      if (sub01 == null) {
        break missingId;
      }

      id = R.id.sub01SubTitle;
      TextView sub01SubTitle = ViewBindings.findChildViewById(rootView, id);
      if (sub01SubTitle == null) {
        break missingId;
      }

      id = R.id.sub01Title;
      TextView sub01Title = ViewBindings.findChildViewById(rootView, id);
      if (sub01Title == null) {
        break missingId;
      }

      id = R.id.sub02;
      LinearLayout sub02 = ViewBindings.findChildViewById(rootView, id);
      if (sub02 == null) {
        break missingId;
      }

      id = R.id.sub02SubTitle;
      TextView sub02SubTitle = ViewBindings.findChildViewById(rootView, id);
      if (sub02SubTitle == null) {
        break missingId;
      }

      id = R.id.sub02Title;
      TextView sub02Title = ViewBindings.findChildViewById(rootView, id);
      if (sub02Title == null) {
        break missingId;
      }

      id = R.id.sub03;
      LinearLayout sub03 = ViewBindings.findChildViewById(rootView, id);
      if (sub03 == null) {
        break missingId;
      }

      id = R.id.sub04;
      LinearLayout sub04 = ViewBindings.findChildViewById(rootView, id);
      if (sub04 == null) {
        break missingId;
      }

      id = R.id.sub05;
      LinearLayout sub05 = ViewBindings.findChildViewById(rootView, id);
      if (sub05 == null) {
        break missingId;
      }

      id = R.id.sub3SubTitle;
      TextView sub3SubTitle = ViewBindings.findChildViewById(rootView, id);
      if (sub3SubTitle == null) {
        break missingId;
      }

      id = R.id.sub3Title;
      TextView sub3Title = ViewBindings.findChildViewById(rootView, id);
      if (sub3Title == null) {
        break missingId;
      }

      id = R.id.sub4SubTitle;
      TextView sub4SubTitle = ViewBindings.findChildViewById(rootView, id);
      if (sub4SubTitle == null) {
        break missingId;
      }

      id = R.id.sub4Title;
      TextView sub4Title = ViewBindings.findChildViewById(rootView, id);
      if (sub4Title == null) {
        break missingId;
      }

      id = R.id.sub5SubTitle;
      TextView sub5SubTitle = ViewBindings.findChildViewById(rootView, id);
      if (sub5SubTitle == null) {
        break missingId;
      }

      id = R.id.sub5Title;
      TextView sub5Title = ViewBindings.findChildViewById(rootView, id);
      if (sub5Title == null) {
        break missingId;
      }

      id = R.id.subsLayout;
      LinearLayout subsLayout = ViewBindings.findChildViewById(rootView, id);
      if (subsLayout == null) {
        break missingId;
      }

      id = R.id.txtHaveSubscription;
      TextView txtHaveSubscription = ViewBindings.findChildViewById(rootView, id);
      if (txtHaveSubscription == null) {
        break missingId;
      }

      id = R.id.txtNoBilling;
      TextView txtNoBilling = ViewBindings.findChildViewById(rootView, id);
      if (txtNoBilling == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.viewPaymentInfo;
      LinearLayout viewPaymentInfo = ViewBindings.findChildViewById(rootView, id);
      if (viewPaymentInfo == null) {
        break missingId;
      }

      // Reached only when all twenty-eight lookups returned non-null. The argument order must
      // match the constructor's parameter order, because many neighbouring parameters share a type
      // and a swap would still compile.
      return new ContentPaymentBinding((ConstraintLayout) rootView, bannerBest, bannerSub1,
          bannerSub2, bannerSub3, noBillingLayout, openWebSite, paymentLayout, privacy, sub01,
          sub01SubTitle, sub01Title, sub02, sub02SubTitle, sub02Title, sub03, sub04, sub05,
          sub3SubTitle, sub3Title, sub4SubTitle, sub4Title, sub5SubTitle, sub5Title, subsLayout,
          txtHaveSubscription, txtNoBilling, txtTitle, viewPaymentInfo);
    }
    // Turns the numeric id into its full resource name in package:type/entry form, so the message
    // says which view the layout lacks instead of giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Construction stops entirely here: callers get either a complete binding or an exception,
    // never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
