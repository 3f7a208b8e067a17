/*
 * Inflates the fragment_country_selector layout and binds its LinearLayout root, a RadioGroup and
 * a TextView, both required. Every inflate call ends in bind. bind checks the RadioGroup first and
 * the TextView second, and throws a NullPointerException naming the first id it cannot find.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;

public final class FragmentCountrySelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Non-null for the binding's whole life, because bind refuses to construct the binding
   * otherwise; the same holds for titleText.
   */
  @NonNull
  public final RadioGroup flagsRadioGroup;

  @NonNull
  public final TextView titleText;

  private FragmentCountrySelectorBinding(@NonNull LinearLayout rootView,
      @NonNull RadioGroup flagsRadioGroup, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.flagsRadioGroup = flagsRadioGroup;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCountrySelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCountrySelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root even when attachToParent is false, and
    // attaching with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_country_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCountrySelectorBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.flags_radio_group;
      RadioGroup flagsRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (flagsRadioGroup == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a tree whose root is another type throws a
      // ClassCastException here even after both lookups succeed.
      return new FragmentCountrySelectorBinding((LinearLayout) rootView, flagsRadioGroup,
          titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
