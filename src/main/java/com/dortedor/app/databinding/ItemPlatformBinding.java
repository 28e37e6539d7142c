/*
 * Exposes the logo ImageView and name TextView of a platform item under a LinearLayout root. The
 * inflate overloads produce the view and pass it to bind, which fetches both children by ID and
 * throws, naming the first one absent.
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

public final class ItemPlatformBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout to fill this field, so a layout with another root type
   * fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgPlatformLogo;

  @NonNull
  public final TextView tvPlatformName;

  private ItemPlatformBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgPlatformLogo,
      @NonNull TextView tvPlatformName) {
    this.rootView = rootView;
    this.imgPlatformLogo = imgPlatformLogo;
    this.tvPlatformName = tvPlatformName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlatformBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the caller decides where the returned root
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlatformBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying the parent but false lets the root get matching layout params while staying
    // detached until the optional addView below.
    View root = inflater.inflate(R.layout.item_platform, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlatformBinding bind(@NonNull View rootView) {
    // Records each ID before its lookup; img_platform_logo is tried before tv_platform_name, so it
    // is the one reported when both are missing.
    int id;
    missingId: {
      id = R.id.img_platform_logo;
      ImageView imgPlatformLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgPlatformLogo == null) {
        break missingId;
      }

      id = R.id.tv_platform_name;
      TextView tvPlatformName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatformName == null) {
        break missingId;
      }

      return new ItemPlatformBinding((LinearLayout) rootView, imgPlatformLogo, tvPlatformName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The resource name of the failed ID is joined onto the fixed prefix to form the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
