/*
 * Inflates the layout_country_profiles layout and binds its LinearLayout root plus six required
 * descendants: a SimpleDraweeView, two ImageViews, a LinearLayout and two TextViews. bind checks
 * them in field order and throws a NullPointerException naming the first id it cannot find, so
 * every field of a returned binding is non-null. linRoot is not looked up; it is the root itself,
 * so it and rootView always hold the same object.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;
import com.facebook.drawee.view.SimpleDraweeView;

public final class LayoutCountryProfilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SimpleDraweeView countryImg;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final LinearLayout linMain;

  /**
   * Cannot diverge from the value getRoot returns, since both come from the one rootView argument
   * in bind.
   */
  @NonNull
  public final LinearLayout linRoot;

  @NonNull
  public final TextView ping;

  @NonNull
  public final ImageView speedImg;

  @NonNull
  public final TextView title;

  private LayoutCountryProfilesBinding(@NonNull LinearLayout rootView,
      @NonNull SimpleDraweeView countryImg, @NonNull ImageView ivFavorite,
      @NonNull LinearLayout linMain, @NonNull LinearLayout linRoot, @NonNull TextView ping,
      @NonNull ImageView speedImg, @NonNull TextView title) {
    this.rootView = rootView;
    this.countryImg = countryImg;
    this.ivFavorite = ivFavorite;
    this.linMain = linMain;
    this.linRoot = linRoot;
    this.ping = ping;
    this.speedImg = speedImg;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCountryProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCountryProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root without attaching it. With attachToParent
    // true and a null parent, the code throws at addView.
    View root = inflater.inflate(R.layout.layout_country_profiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCountryProfilesBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.countryImg;
      SimpleDraweeView countryImg = ViewBindings.findChildViewById(rootView, id);
      if (countryImg == null) {
        break missingId;
      }

      id = R.id.ivFavorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.linMain;
      LinearLayout linMain = ViewBindings.findChildViewById(rootView, id);
      if (linMain == null) {
        break missingId;
      }

      // id is not set for this step because no lookup can fail here, so a break from the ping
      // check below reports R.id.ping, not linRoot.
      LinearLayout linRoot = (LinearLayout) rootView;

      id = R.id.ping;
      TextView ping = ViewBindings.findChildViewById(rootView, id);
      if (ping == null) {
        break missingId;
      }

      id = R.id.speedImg;
      ImageView speedImg = ViewBindings.findChildViewById(rootView, id);
      if (speedImg == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new LayoutCountryProfilesBinding((LinearLayout) rootView, countryImg, ivFavorite,
          linMain, linRoot, ping, speedImg, title);
    }
    // id holds whichever of the six checked ids failed first. For example, with countryImg and
    // ivFavorite present but linMain missing, the message names R.id.linMain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
