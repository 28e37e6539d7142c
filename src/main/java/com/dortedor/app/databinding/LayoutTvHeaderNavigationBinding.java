/*
 * Wraps the layout_tv_header_navigation layout, whose root LinearLayout is the only view it
 * exposes. inflate builds the root and passes it to bind. bind does no child lookups, so it never
 * fails on a missing id; it only rejects a null root or one that is not a LinearLayout.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dortedor.app.R;

public final class LayoutTvHeaderNavigationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, because the navigation row is the layout's root.
   */
  @NonNull
  public final LinearLayout tvHeaderNavigation;

  private LayoutTvHeaderNavigationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout tvHeaderNavigation) {
    this.rootView = rootView;
    this.tvHeaderNavigation = tvHeaderNavigation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvHeaderNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvHeaderNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; the addView below does the attaching, and a true flag
    // with a null parent throws there.
    View root = inflater.inflate(R.layout.layout_tv_header_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvHeaderNavigationBinding bind(@NonNull View rootView) {
    // Checked explicitly because bind has no id lookup that would otherwise fail on a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException for any root that is not a LinearLayout.
    LinearLayout tvHeaderNavigation = (LinearLayout) rootView;

    return new LayoutTvHeaderNavigationBinding((LinearLayout) rootView, tvHeaderNavigation);
  }
}
