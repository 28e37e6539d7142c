/*
 * Holds the views of one membership-plan card: a CardView root, a LinearLayout and three
 * TextViews. Inflating always goes through bind, which fetches each child by ID in a set order and
 * throws on the first one the layout lacks.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ItemMembershipPlanBinding implements ViewBinding {
  /**
   * bind obtains this value by casting the passed view to CardView, so the layout's top element
   * must be a CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout llPlanInfo;

  @NonNull
  public final TextView tvPlanDays;

  @NonNull
  public final TextView tvPlanPrice;

  @NonNull
  public final TextView tvPlanType;

  private ItemMembershipPlanBinding(@NonNull CardView rootView, @NonNull LinearLayout llPlanInfo,
      @NonNull TextView tvPlanDays, @NonNull TextView tvPlanPrice, @NonNull TextView tvPlanType) {
    this.rootView = rootView;
    this.llPlanInfo = llPlanInfo;
    this.tvPlanDays = tvPlanDays;
    this.tvPlanPrice = tvPlanPrice;
    this.tvPlanType = tvPlanType;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMembershipPlanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without container layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMembershipPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here stops the inflater from attaching the root itself; the parent still supplies
    // layout params, and the explicit addView below handles attaching.
    View root = inflater.inflate(R.layout.item_membership_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMembershipPlanBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it still holds the ID that came back null, for
    // example tv_plan_price when the first two views were found.
    int id;
    missingId: {
      id = R.id.ll_plan_info;
      LinearLayout llPlanInfo = ViewBindings.findChildViewById(rootView, id);
      if (llPlanInfo == null) {
        break missingId;
      }

      id = R.id.tv_plan_days;
      TextView tvPlanDays = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanDays == null) {
        break missingId;
      }

      id = R.id.tv_plan_price;
      TextView tvPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanPrice == null) {
        break missingId;
      }

      id = R.id.tv_plan_type;
      TextView tvPlanType = ViewBindings.findChildViewById(rootView, id);
      if (tvPlanType == null) {
        break missingId;
      }

      return new ItemMembershipPlanBinding((CardView) rootView, llPlanInfo, tvPlanDays,
          tvPlanPrice, tvPlanType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException carrying the resource name, not as a null
    // return, so callers never receive a half-filled holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
