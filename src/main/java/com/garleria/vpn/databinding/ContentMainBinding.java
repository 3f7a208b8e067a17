/*
 * Inflates the content_main layout and holds typed references to its RelativeLayout root and one
 * required FrameLayout child. Both inflate overloads end in bind, which looks the child up by id.
 * If the child is absent, bind throws a NullPointerException naming the id, so a returned binding
 * never holds a null field.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;

public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  private ContentMainBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout contentContainer) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can build the root's layout
    // params from it without adding it. Attaching is a separate step, so a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, R.id.contentContainer);
    if (contentContainer == null) {
      String missingId = rootView.getResources().getResourceName(R.id.contentContainer);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ContentMainBinding((RelativeLayout) rootView, contentContainer);
  }
}
