/*
 * Binds the dialog_plan_selection layout, whose root must be a LinearLayout, to three typed
 * fields: a close control, a ProgressBar and a RecyclerView. The inflate methods delegate to bind.
 * bind checks each id in order and throws a NullPointerException naming the first missing one.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class DialogPlanSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Shares the id btn_close_dialog with the payment dialog but is typed TextView here. Each
   * binding searches only its own root, so the two do not clash.
   */
  @NonNull
  public final TextView btnCloseDialog;

  @NonNull
  public final ProgressBar progressBarPlans;

  /**
   * bind only locates the RecyclerView and sets no adapter or layout manager. Callers must set
   * both before any items can show.
   */
  @NonNull
  public final RecyclerView rvPlans;

  private DialogPlanSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCloseDialog, @NonNull ProgressBar progressBarPlans,
      @NonNull RecyclerView rvPlans) {
    this.rootView = rootView;
    this.btnCloseDialog = btnCloseDialog;
    this.progressBarPlans = progressBarPlans;
    this.rvPlans = rvPlans;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlanSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlanSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_plan_selection, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlanSelectionBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported below.
    int id;
    missingId: {
      id = R.id.btn_close_dialog;
      TextView btnCloseDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseDialog == null) {
        break missingId;
      }

      id = R.id.progress_bar_plans;
      ProgressBar progressBarPlans = ViewBindings.findChildViewById(rootView, id);
      if (progressBarPlans == null) {
        break missingId;
      }

      id = R.id.rv_plans;
      RecyclerView rvPlans = ViewBindings.findChildViewById(rootView, id);
      if (rvPlans == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed. The LinearLayout cast throws
      // ClassCastException for any other root type.
      return new DialogPlanSelectionBinding((LinearLayout) rootView, btnCloseDialog,
          progressBarPlans, rvPlans);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
