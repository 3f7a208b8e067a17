/*
 * Inflates the content_profiles layout and binds its LinearLayout root, a required SearchView and
 * two FrameLayouts that may be absent. bind enforces only the SearchView. The two FrameLayout
 * lookups keep whatever they return, null included, which is why those fields are Nullable and
 * callers must check them before use.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;

public final class ContentProfilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Null when the inflated layout has no view with this id; pager behaves the same way.
   */
  @Nullable
  public final FrameLayout fragmentContainer;

  @Nullable
  public final FrameLayout pager;

  @NonNull
  public final SearchView searchView;

  private ContentProfilesBinding(@NonNull LinearLayout rootView,
      @Nullable FrameLayout fragmentContainer, @Nullable FrameLayout pager,
      @NonNull SearchView searchView) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.pager = pager;
    this.searchView = searchView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentProfilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentProfilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_profiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentProfilesBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // These two lookups set id but never break, and id is overwritten by R.id.searchView before
      // any break can happen, so a missing fragment container or pager is never reported.
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pager;
      FrameLayout pager = ViewBindings.findChildViewById(rootView, id);

      id = R.id.searchView;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      return new ContentProfilesBinding((LinearLayout) rootView, fragmentContainer, pager,
          searchView);
    }
    // Only R.id.searchView can reach this point, so the message always names the search view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
