/*
 * Binds the view_custom_title layout, which is inflated straight into a caller-supplied parent, to
 * typed fields for its status toggle image, search orb, status text and title text. inflate puts
 * the layout's views under the parent and then hands that parent to bind, which finds each child
 * by ID, so the parent becomes the binding's root. A missing child stops binding with a
 * NullPointerException naming its resource.
 */
package com.garleria.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.SearchOrbView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garleria.vpn.R;

public final class ViewCustomTitleBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView imageViewStatusToggle;

  @NonNull
  public final SearchOrbView searchView;

  @NonNull
  public final TextView textViewStatusText;

  @NonNull
  public final TextView vTitle;

  private ViewCustomTitleBinding(@NonNull View rootView, @NonNull ImageView imageViewStatusToggle,
      @NonNull SearchOrbView searchView, @NonNull TextView textViewStatusText,
      @NonNull TextView vTitle) {
    this.rootView = rootView;
    this.imageViewStatusToggle = imageViewStatusToggle;
    this.searchView = searchView;
    this.textViewStatusText = textViewStatusText;
    this.vTitle = vTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCustomTitleBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null parent and no attach flag, LayoutInflater attaches the inflated views to
    // parent, which is why the parent itself is what bind searches.
    inflater.inflate(R.layout.view_custom_title, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewCustomTitleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of the labelled block on
    // the first null leaves id naming exactly the view that was not found.
    missingId: {
      id = R.id.imageViewStatusToggle;
      ImageView imageViewStatusToggle = ViewBindings.findChildViewById(rootView, id);
      if (imageViewStatusToggle == null) {
        break missingId;
      }

      id = R.id.searchView;
      SearchOrbView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.textViewStatusText;
      TextView textViewStatusText = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatusText == null) {
        break missingId;
      }

      id = R.id.vTitle;
      TextView vTitle = ViewBindings.findChildViewById(rootView, id);
      if (vTitle == null) {
        break missingId;
      }

      return new ViewCustomTitleBinding(rootView, imageViewStatusToggle, searchView,
          textViewStatusText, vTitle);
    }
    // getResourceName turns the numeric ID into its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
