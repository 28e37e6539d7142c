/*
 * Binds the views of the dialog_payment_qr layout, whose root must be a CardView, into six
 * non-null typed fields. Both inflate methods inflate that layout and pass the root to bind. bind
 * looks up each id in turn and builds the instance only when all six exist; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dortedor.app.R;

public final class DialogPaymentQrBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Three MaterialButton fields. A plain Button at these ids fails the typed assignment in bind
   * with ClassCastException.
   */
  @NonNull
  public final MaterialButton btnCloseDialog;

  @NonNull
  public final MaterialButton btnPaidConfirm;

  @NonNull
  public final MaterialButton btnPayLocalApp;

  @NonNull
  public final EditText etTransactionId;

  @NonNull
  public final ImageView ivQrCode;

  @NonNull
  public final TextView tvDialogPlanDetails;

  /**
   * Private, so bind is the only way to get an instance, and every field is non-null once one
   * exists.
   */
  private DialogPaymentQrBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCloseDialog, @NonNull MaterialButton btnPaidConfirm,
      @NonNull MaterialButton btnPayLocalApp, @NonNull EditText etTransactionId,
      @NonNull ImageView ivQrCode, @NonNull TextView tvDialogPlanDetails) {
    this.rootView = rootView;
    this.btnCloseDialog = btnCloseDialog;
    this.btnPaidConfirm = btnPaidConfirm;
    this.btnPayLocalApp = btnPayLocalApp;
    this.etTransactionId = etTransactionId;
    this.ivQrCode = ivQrCode;
    this.tvDialogPlanDetails = tvDialogPlanDetails;
  }

  @NonNull
  @Override
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_payment_qr, parent, false);
    // parent must be non-null when attachToParent is true. The root stays added to parent even if
    // bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentQrBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported below.
    int id;
    // Lookups run btn_close_dialog, btn_paid_confirm, btn_pay_local_app, et_transaction_id,
    // iv_qr_code, then tv_dialog_plan_details. Because id is updated before each lookup, a break
    // leaves the failing id in id.
    missingId: {
      id = R.id.btn_close_dialog;
      MaterialButton btnCloseDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseDialog == null) {
        break missingId;
      }

      id = R.id.btn_paid_confirm;
      MaterialButton btnPaidConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnPaidConfirm == null) {
        break missingId;
      }

      id = R.id.btn_pay_local_app;
      MaterialButton btnPayLocalApp = ViewBindings.findChildViewById(rootView, id);
      if (btnPayLocalApp == null) {
        break missingId;
      }

      id = R.id.et_transaction_id;
      EditText etTransactionId = ViewBindings.findChildViewById(rootView, id);
      if (etTransactionId == null) {
        break missingId;
      }

      id = R.id.iv_qr_code;
      ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.tv_dialog_plan_details;
      TextView tvDialogPlanDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogPlanDetails == null) {
        break missingId;
      }

      // The cast happens last, so a non-CardView root with all six children present throws
      // ClassCastException instead of the missing-view error.
      return new DialogPaymentQrBinding((CardView) rootView, btnCloseDialog, btnPaidConfirm,
          btnPayLocalApp, etTransactionId, ivQrCode, tvDialogPlanDetails);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
