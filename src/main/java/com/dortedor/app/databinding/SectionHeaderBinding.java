/*
 * Wraps an inflated section header layout so callers reach its two TextViews as typed fields
 * instead of looking them up. The inflate overloads only inflate the layout and then hand its root
 * to bind. bind finds both children by id and builds the binding. If either child is missing, bind
 * throws an exception that names that id.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

/**
 * Binding for section_header, holding the section title and its "see all" button under a
 * LinearLayout root.
 */
public final class SectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionSeeAllButton;

  @NonNull
  public final TextView sectionTitle;

  private SectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sectionSeeAllButton, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionSeeAllButton = sectionSeeAllButton;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached so the call returns the layout root, not the
    // parent. The parent is still passed so the root gets its layout params. Attaching is done by
    // hand just below.
    View root = inflater.inflate(R.layout.section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionHeaderBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so leaving the block on a failed lookup names that
    // exact view in the message.
    int id;
    missingId: {
      id = R.id.section_see_all_button;
      TextView sectionSeeAllButton = ViewBindings.findChildViewById(rootView, id);
      if (sectionSeeAllButton == null) {
        break missingId;
      }

      id = R.id.section_title;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout, matching the type getRoot returns.
      return new SectionHeaderBinding((LinearLayout) rootView, sectionSeeAllButton, sectionTitle);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
