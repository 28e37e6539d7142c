/*
 * Binds one plan-history row: a ConstraintLayout root and eight TextViews. The inflate overloads
 * build the row and hand it to bind, which resolves all eight by ID and builds the holder only
 * when every one is found. Otherwise it throws, naming the first ID that failed.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ItemPlanHistoryBinding implements ViewBinding {
  /**
   * Taken from the view passed to bind by a cast to ConstraintLayout, so the row layout's top
   * element must be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvHistoryDaysRemaining;

  @NonNull
  public final TextView tvHistoryExpiryDate;

  @NonNull
  public final TextView tvHistoryPlanName;

  @NonNull
  public final TextView tvHistoryPrice;

  @NonNull
  public final TextView tvHistoryPurchaseDate;

  @NonNull
  public final TextView tvHistoryStatus;

  @NonNull
  public final TextView tvHistoryTotalDays;

  @NonNull
  public final TextView tvHistoryTxn;

  /**
   * Every parameter after the root is a TextView, so swapping two arguments still compiles but
   * points a field at the wrong label; the order must match both the field list and the argument
   * list in bind.
   */
  private ItemPlanHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvHistoryDaysRemaining, @NonNull TextView tvHistoryExpiryDate,
      @NonNull TextView tvHistoryPlanName, @NonNull TextView tvHistoryPrice,
      @NonNull TextView tvHistoryPurchaseDate, @NonNull TextView tvHistoryStatus,
      @NonNull TextView tvHistoryTotalDays, @NonNull TextView tvHistoryTxn) {
    this.rootView = rootView;
    this.tvHistoryDaysRemaining = tvHistoryDaysRemaining;
    this.tvHistoryExpiryDate = tvHistoryExpiryDate;
    this.tvHistoryPlanName = tvHistoryPlanName;
    this.tvHistoryPrice = tvHistoryPrice;
    this.tvHistoryPurchaseDate = tvHistoryPurchaseDate;
    this.tvHistoryStatus = tvHistoryStatus;
    this.tvHistoryTotalDays = tvHistoryTotalDays;
    this.tvHistoryTxn = tvHistoryTxn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params from a container, and the row is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params; the row is attached manually below when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_plan_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanHistoryBinding bind(@NonNull View rootView) {
    // Always holds the ID just tried; the eight lookups run in the order days remaining, expiry
    // date, plan name, price, purchase date, status, total days, transaction. A layout lacking
    // both tv_history_price and tv_history_txn reports only tv_history_price, and the later
    // lookups never run.
    int id;
    missingId: {
      id = R.id.tv_history_days_remaining;
      // The lookup can find these views at any depth under the root, not only as direct children.
      TextView tvHistoryDaysRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryDaysRemaining == null) {
        break missingId;
      }

      id = R.id.tv_history_expiry_date;
      TextView tvHistoryExpiryDate = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryExpiryDate == null) {
        break missingId;
      }

      id = R.id.tv_history_plan_name;
      TextView tvHistoryPlanName = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryPlanName == null) {
        break missingId;
      }

      id = R.id.tv_history_price;
      TextView tvHistoryPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryPrice == null) {
        break missingId;
      }

      id = R.id.tv_history_purchase_date;
      TextView tvHistoryPurchaseDate = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryPurchaseDate == null) {
        break missingId;
      }

      id = R.id.tv_history_status;
      TextView tvHistoryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryStatus == null) {
        break missingId;
      }

      id = R.id.tv_history_total_days;
      TextView tvHistoryTotalDays = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTotalDays == null) {
        break missingId;
      }

      id = R.id.tv_history_txn;
      TextView tvHistoryTxn = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTxn == null) {
        break missingId;
      }

      // This point is reached only after all eight lookups have returned non-null, so no field of
      // the new holder is ever null.
      return new ItemPlanHistoryBinding((ConstraintLayout) rootView, tvHistoryDaysRemaining,
          tvHistoryExpiryDate, tvHistoryPlanName, tvHistoryPrice, tvHistoryPurchaseDate,
          tvHistoryStatus, tvHistoryTotalDays, tvHistoryTxn);
    }
    // Runs after a break; the resource name of the recorded ID goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
