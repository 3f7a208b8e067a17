/*
 * Inflates the layout_automatic_item layout and binds a LinearLayout root, a required
 * SimpleDraweeView from the Fresco library, a required TextView and two FrameLayouts that may be
 * absent. bind checks only the two required views and reports the first missing one by id; the
 * optional lookups keep null results. The root is stored twice, as rootView and as
 * linAutomaticItemParent, so both fields refer to the same object.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;
import com.facebook.drawee.view.SimpleDraweeView;

public final class LayoutAutomaticItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SimpleDraweeView countryImg;

  /**
   * Null when the layout lacks this id; flAutomaticItemSpace behaves the same way.
   */
  @Nullable
  public final FrameLayout flAutomaticItemChild;

  @Nullable
  public final FrameLayout flAutomaticItemSpace;

  @NonNull
  public final LinearLayout linAutomaticItemParent;

  @NonNull
  public final TextView title;

  private LayoutAutomaticItemBinding(@NonNull LinearLayout rootView,
      @NonNull SimpleDraweeView countryImg, @Nullable FrameLayout flAutomaticItemChild,
      @Nullable FrameLayout flAutomaticItemSpace, @NonNull LinearLayout linAutomaticItemParent,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.countryImg = countryImg;
    this.flAutomaticItemChild = flAutomaticItemChild;
    this.flAutomaticItemSpace = flAutomaticItemSpace;
    this.linAutomaticItemParent = linAutomaticItemParent;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAutomaticItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAutomaticItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_automatic_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAutomaticItemBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.countryImg;
      SimpleDraweeView countryImg = ViewBindings.findChildViewById(rootView, id);
      if (countryImg == null) {
        break missingId;
      }

      // These optional lookups pass the id directly and leave id untouched, so a later break
      // reports R.id.title rather than one of them.
      FrameLayout flAutomaticItemChild = ViewBindings.findChildViewById(rootView, R.id.flAutomaticItemChild);

      FrameLayout flAutomaticItemSpace = ViewBindings.findChildViewById(rootView, R.id.flAutomaticItemSpace);

      // The parent view is the root itself, so no lookup is needed and it can never be missing. A
      // root that is not a LinearLayout throws a ClassCastException here.
      LinearLayout linAutomaticItemParent = (LinearLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new LayoutAutomaticItemBinding((LinearLayout) rootView, countryImg, flAutomaticItemChild,
          flAutomaticItemSpace, linAutomaticItemParent, title);
    }
    // Reached with id equal to R.id.countryImg or R.id.title, the only two views that are checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
