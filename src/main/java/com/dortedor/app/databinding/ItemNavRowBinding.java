/*
 * Holds the two children of a navigation row layout, an ImageView and a TextView under a
 * LinearLayout root. inflate creates the row and bind looks the two children up by ID, failing
 * with a named exception if either is absent.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ItemNavRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView navIcon;

  @NonNull
  public final TextView navTitle;

  private ItemNavRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView navIcon,
      @NonNull TextView navTitle) {
    this.rootView = rootView;
    this.navIcon = navIcon;
    this.navTitle = navTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNavRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the row detached, so its layout params come from the
    // layout alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params; attaching is done explicitly below so that
    // bind always receives the row's own root, not the parent.
    View root = inflater.inflate(R.layout.item_nav_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavRowBinding bind(@NonNull View rootView) {
    // Set before each lookup; nav_icon is checked first, so a layout missing both views reports
    // nav_icon.
    int id;
    missingId: {
      id = R.id.nav_icon;
      ImageView navIcon = ViewBindings.findChildViewById(rootView, id);
      if (navIcon == null) {
        break missingId;
      }

      id = R.id.nav_title;
      TextView navTitle = ViewBindings.findChildViewById(rootView, id);
      if (navTitle == null) {
        break missingId;
      }

      return new ItemNavRowBinding((LinearLayout) rootView, navIcon, navTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins a fixed prefix with the resource entry name of the missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
