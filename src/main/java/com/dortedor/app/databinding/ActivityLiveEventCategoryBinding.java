/*
 * Holds typed references to the views of R.layout.activity_live_event_category. Either inflate
 * overload builds the view tree and passes it to bind, which finds each of four required children
 * by id. bind then returns a binding, or throws naming the first id it could not find. bind can
 * also be called directly on a tree inflated elsewhere. All fields are final, so one binding stays
 * tied to the tree it was made from.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivityLiveEventCategoryBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind fills it by casting the view it is given to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView liveEventCategoryTitleTextview;

  @NonNull
  public final RecyclerView rvLiveEventCategory;

  @NonNull
  public final ConstraintLayout toolbarLiveEventCategory;

  private ActivityLiveEventCategoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backButton, @NonNull TextView liveEventCategoryTitleTextview,
      @NonNull RecyclerView rvLiveEventCategory,
      @NonNull ConstraintLayout toolbarLiveEventCategory) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.liveEventCategoryTitleTextview = liveEventCategoryTitleTextview;
    this.rvLiveEventCategory = rvLiveEventCategory;
    this.toolbarLiveEventCategory = toolbarLiveEventCategory;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveEventCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveEventCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater give root layout params for that
    // parent, while the attach decision is left to the next step.
    View root = inflater.inflate(R.layout.activity_live_event_category, parent, false);
    // Setting attachToParent requires a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveEventCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, so breaking out leaves id on the missing view;
    // if back_button is found but the title is not, the message names
    // live_event_category_title_textview.
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.live_event_category_title_textview;
      TextView liveEventCategoryTitleTextview = ViewBindings.findChildViewById(rootView, id);
      if (liveEventCategoryTitleTextview == null) {
        break missingId;
      }

      id = R.id.rv_live_event_category;
      RecyclerView rvLiveEventCategory = ViewBindings.findChildViewById(rootView, id);
      if (rvLiveEventCategory == null) {
        break missingId;
      }

      id = R.id.toolbar_live_event_category;
      ConstraintLayout toolbarLiveEventCategory = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLiveEventCategory == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; any root type other than ConstraintLayout
      // throws ClassCastException here.
      return new ActivityLiveEventCategoryBinding((ConstraintLayout) rootView, backButton,
          liveEventCategoryTitleTextview, rvLiveEventCategory, toolbarLiveEventCategory);
    }
    // Yields a name such as "com.dortedor.app:id/back_button" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
