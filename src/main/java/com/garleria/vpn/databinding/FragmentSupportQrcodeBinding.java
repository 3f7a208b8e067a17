/*
 * Inflates the fragment_support_qrcode layout and binds its FrameLayout root and one required
 * ImageView. With a single view to check, bind tests it directly instead of tracking ids. When the
 * view is missing, bind throws a NullPointerException carrying the id's resource name.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;

public final class FragmentSupportQrcodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivQRCode;

  private FragmentSupportQrcodeBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView ivQRCode) {
    this.rootView = rootView;
    this.ivQRCode = ivQRCode;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_support_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSupportQrcodeBinding bind(@NonNull View rootView) {
    // The lookup and the error message both use R.id.ivQRCode, so a change to the id must be made
    // in both places.
    ImageView ivQRCode = ViewBindings.findChildViewById(rootView, R.id.ivQRCode);
    if (ivQRCode == null) {
      String missingId = rootView.getResources().getResourceName(R.id.ivQRCode);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Casting the root to FrameLayout throws a ClassCastException if the layout's root is of
    // another type.
    return new FragmentSupportQrcodeBinding((FrameLayout) rootView, ivQRCode);
  }
}
