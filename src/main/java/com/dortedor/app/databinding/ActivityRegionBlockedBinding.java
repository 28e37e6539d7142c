/*
 * Holds the region-blocked screen's root ConstraintLayout, one ImageView and two TextViews as
 * typed fields, so callers do not need to look them up by id. Both inflate overloads end in bind,
 * which checks that each required view exists and throws with the missing id's resource name. The
 * constructor is private, so bind is the only way to get an instance.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivityRegionBlockedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivRegionIcon;

  @NonNull
  public final TextView tvRegionSubtitle;

  @NonNull
  public final TextView tvRegionTitle;

  private ActivityRegionBlockedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivRegionIcon, @NonNull TextView tvRegionSubtitle,
      @NonNull TextView tvRegionTitle) {
    this.rootView = rootView;
    this.ivRegionIcon = ivRegionIcon;
    this.tvRegionSubtitle = tvRegionSubtitle;
    this.tvRegionTitle = tvRegionTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegionBlockedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegionBlockedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the parent only supplies layout params and the view is
    // added just below; attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_region_blocked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegionBlockedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break leaves id naming the first required view not found
    // under rootView, and later views are not checked.
    missingId: {
      id = R.id.iv_region_icon;
      ImageView ivRegionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRegionIcon == null) {
        break missingId;
      }

      id = R.id.tv_region_subtitle;
      TextView tvRegionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRegionSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_region_title;
      TextView tvRegionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRegionTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityRegionBlockedBinding((ConstraintLayout) rootView, ivRegionIcon,
          tvRegionSubtitle, tvRegionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
