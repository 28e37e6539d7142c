/*
 * Gives typed access to one app tile: an ImageView, a FrameLayout and a TextView beneath a
 * LinearLayout root. Each inflate path calls bind, which looks up the three children in a fixed
 * order and either returns the holder or throws, naming the first one missing.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ItemOttAppBinding implements ViewBinding {
  /**
   * Set from the view given to bind by a cast to LinearLayout; a different root type throws
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgAppLogo;

  @NonNull
  public final FrameLayout logoContainer;

  @NonNull
  public final TextView tvAppName;

  private ItemOttAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgAppLogo,
      @NonNull FrameLayout logoContainer, @NonNull TextView tvAppName) {
    this.rootView = rootView;
    this.imgAppLogo = imgAppLogo;
    this.logoContainer = logoContainer;
    this.tvAppName = tvAppName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOttAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and attachToParent false: the tile is created but added
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOttAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false while still giving the parent keeps its layout params but defers attaching to
    // the explicit addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_ott_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOttAppBinding bind(@NonNull View rootView) {
    // Tracks the current lookup, so the exception reports img_app_logo, logo_container or
    // tv_app_name, whichever is checked first and missing.
    int id;
    missingId: {
      id = R.id.img_app_logo;
      ImageView imgAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgAppLogo == null) {
        break missingId;
      }

      id = R.id.logo_container;
      FrameLayout logoContainer = ViewBindings.findChildViewById(rootView, id);
      if (logoContainer == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      return new ItemOttAppBinding((LinearLayout) rootView, imgAppLogo, logoContainer, tvAppName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Lookup failures surface as this exception, never as a null field, so every public field is
    // set once construction succeeds.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
