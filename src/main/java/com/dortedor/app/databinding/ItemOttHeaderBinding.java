/*
 * Wraps a header layout whose only exposed view is its LinearLayout root; it has no child fields,
 * so bind only checks for null and casts.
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

public final class ItemOttHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemOttHeaderBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOttHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOttHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false lets the parent supply layout params without attaching; addView below attaches the
    // header only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_ott_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOttHeaderBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, a null view is the only case rejected by a named
    // NullPointerException; a wrong root type fails at the cast below instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemOttHeaderBinding((LinearLayout) rootView);
  }
}
