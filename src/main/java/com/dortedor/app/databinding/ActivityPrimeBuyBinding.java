/*
 * Holds typed references to the views of R.layout.activity_prime_buy. inflate builds the tree and
 * hands it to bind, which finds all ten children by id in a fixed order. bind then returns a
 * binding, or throws naming the first absent child. Every child is required, so a bind that does
 * not throw yields ten non-null fields tied to that one tree.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivityPrimeBuyBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final AppCompatButton btnBuyPremium;

  /**
   * Typed as a LinearLayout: the lookup returns whatever view has this id, and the assignment in
   * bind throws ClassCastException if the layout uses a different type.
   */
  @NonNull
  public final LinearLayout btnTelegramSupport;

  @NonNull
  public final ImageView ivPromoBanner;

  @NonNull
  public final LinearLayout llAboutPremiumList;

  @NonNull
  public final ProgressBar loadingPlans;

  @NonNull
  public final RecyclerView rvPlansList;

  @NonNull
  public final ConstraintLayout toolbar;

  @NonNull
  public final TextView tvLoginStatus;

  @NonNull
  public final TextView tvValidUntil;

  /**
   * Called only from bind, after all ten lookups have succeeded.
   */
  private ActivityPrimeBuyBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull AppCompatButton btnBuyPremium, @NonNull LinearLayout btnTelegramSupport,
      @NonNull ImageView ivPromoBanner, @NonNull LinearLayout llAboutPremiumList,
      @NonNull ProgressBar loadingPlans, @NonNull RecyclerView rvPlansList,
      @NonNull ConstraintLayout toolbar, @NonNull TextView tvLoginStatus,
      @NonNull TextView tvValidUntil) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBuyPremium = btnBuyPremium;
    this.btnTelegramSupport = btnTelegramSupport;
    this.ivPromoBanner = ivPromoBanner;
    this.llAboutPremiumList = llAboutPremiumList;
    this.loadingPlans = loadingPlans;
    this.rvPlansList = rvPlansList;
    this.toolbar = toolbar;
    this.tvLoginStatus = tvLoginStatus;
    this.tvValidUntil = tvValidUntil;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrimeBuyBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a parent, so root is never attached here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrimeBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so that attaching, when asked for, happens in one place below.
    View root = inflater.inflate(R.layout.activity_prime_buy, parent, false);
    // Needs a non-null parent whenever attachToParent is true, as addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrimeBuyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so that, after a break, it names the missing view; if btn_back
    // and btn_buy_premium are found but btn_telegram_support is not, the message ends in
    // id/btn_telegram_support.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_buy_premium;
      AppCompatButton btnBuyPremium = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyPremium == null) {
        break missingId;
      }

      id = R.id.btn_telegram_support;
      LinearLayout btnTelegramSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegramSupport == null) {
        break missingId;
      }

      id = R.id.iv_promo_banner;
      ImageView ivPromoBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivPromoBanner == null) {
        break missingId;
      }

      id = R.id.ll_about_premium_list;
      LinearLayout llAboutPremiumList = ViewBindings.findChildViewById(rootView, id);
      if (llAboutPremiumList == null) {
        break missingId;
      }

      id = R.id.loading_plans;
      ProgressBar loadingPlans = ViewBindings.findChildViewById(rootView, id);
      if (loadingPlans == null) {
        break missingId;
      }

      id = R.id.rv_plans_list;
      RecyclerView rvPlansList = ViewBindings.findChildViewById(rootView, id);
      if (rvPlansList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_login_status;
      TextView tvLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginStatus == null) {
        break missingId;
      }

      id = R.id.tv_valid_until;
      TextView tvValidUntil = ViewBindings.findChildViewById(rootView, id);
      if (tvValidUntil == null) {
        break missingId;
      }

      // Reached only when none of the ten lookups broke out; the cast throws ClassCastException if
      // the layout root is not a ConstraintLayout.
      return new ActivityPrimeBuyBinding((ConstraintLayout) rootView, btnBack, btnBuyPremium,
          btnTelegramSupport, ivPromoBanner, llAboutPremiumList, loadingPlans, rvPlansList, toolbar,
          tvLoginStatus, tvValidUntil);
    }
    // Turns the id into a readable name such as "com.dortedor.app:id/rv_plans_list" for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure surfaces as NullPointerException with the resource name, so a partly filled binding
    // is never returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
