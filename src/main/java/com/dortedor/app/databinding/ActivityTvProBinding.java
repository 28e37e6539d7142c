/*
 * Binds the views of the activity_tv_pro layout to typed fields, so callers can reach them without
 * repeated lookups. A caller either inflates the layout through one of the two inflate methods,
 * which both end in bind, or passes an already inflated root straight to bind. bind looks up each
 * child by ID in a fixed order and wraps the two included layouts in their own binding classes. It
 * builds the instance only when all lookups succeed, and otherwise throws. The fields are final
 * and set once in the private constructor, so each binding reflects exactly one view tree.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

/**
 * Holds one reference per bound view; only bind can create instances, because the constructor is
 * private.
 */
public final class ActivityTvProBinding implements ViewBinding {
  /**
   * Root of the inflated layout, cast to ConstraintLayout in bind and exposed only through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds a binding object rather than a raw view; bind builds it with
   * LayoutMobileBottomBarBinding.bind on the child found under bottom_navigation_bar.
   */
  @NonNull
  public final LayoutMobileBottomBarBinding bottomNavigationBar;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnCloseSearch;

  @NonNull
  public final TextView btnTypeSports;

  @NonNull
  public final TextView btnTypeTvPro;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout llTypeToggle;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final ImageView navBtnSearch;

  @NonNull
  public final ImageView navLogo;

  @NonNull
  public final ConstraintLayout normalNavLayout;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final RecyclerView rvProviders;

  @NonNull
  public final LinearLayout searchModeLayout;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final ConstraintLayout topNavigationBar;

  /**
   * Also a nested binding, built with LayoutTvHeaderNavigationBinding.bind on the child found
   * under tv_header_navigation.
   */
  @NonNull
  public final LayoutTvHeaderNavigationBinding tvHeaderNavigation;

  @NonNull
  public final TextView tvTitle;

  private ActivityTvProBinding(@NonNull ConstraintLayout rootView,
      @NonNull LayoutMobileBottomBarBinding bottomNavigationBar, @NonNull ImageView btnBack,
      @NonNull ImageView btnCloseSearch, @NonNull TextView btnTypeSports,
      @NonNull TextView btnTypeTvPro, @NonNull EditText etSearch, @NonNull LinearLayout llTypeToggle,
      @NonNull ProgressBar loadingIndicator, @NonNull ImageView navBtnSearch,
      @NonNull ImageView navLogo, @NonNull ConstraintLayout normalNavLayout,
      @NonNull RecyclerView rvCategories, @NonNull RecyclerView rvProviders,
      @NonNull LinearLayout searchModeLayout, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull ConstraintLayout topNavigationBar,
      @NonNull LayoutTvHeaderNavigationBinding tvHeaderNavigation, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomNavigationBar = bottomNavigationBar;
    this.btnBack = btnBack;
    this.btnCloseSearch = btnCloseSearch;
    this.btnTypeSports = btnTypeSports;
    this.btnTypeTvPro = btnTypeTvPro;
    this.etSearch = etSearch;
    this.llTypeToggle = llTypeToggle;
    this.loadingIndicator = loadingIndicator;
    this.navBtnSearch = navBtnSearch;
    this.navLogo = navLogo;
    this.normalNavLayout = normalNavLayout;
    this.rvCategories = rvCategories;
    this.rvProviders = rvProviders;
    this.searchModeLayout = searchModeLayout;
    this.swipeRefresh = swipeRefresh;
    this.topNavigationBar = topNavigationBar;
    this.tvHeaderNavigation = tvHeaderNavigation;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvProBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and attachToParent false, so the returned root is not attached anywhere and
    // gets no layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so inflate returns the layout's own root instead
    // of parent. A non-null parent still supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.activity_tv_pro, parent, false);
    if (attachToParent) {
      // The root is attached by hand here; calling with attachToParent true and a null parent
      // throws a NullPointerException at this line.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvProBinding bind(@NonNull View rootView) {
    // Every view is required; the first one missing is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID that was
    // not found. This skips the constructor and falls through to the throw below.
    missingId: {
      id = R.id.bottom_navigation_bar;
      View bottomNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationBar == null) {
        break missingId;
      }
      // The included layout is bound as soon as its container is found, before any of the
      // remaining IDs are looked up.
      LayoutMobileBottomBarBinding bottomNavigationBarBinding = LayoutMobileBottomBarBinding.bind(bottomNavigationBar);

      // Lookups run in field order. Reordering them changes which ID the error names: if btn_back
      // and tv_title are both missing, the message names btn_back.
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_close_search;
      ImageView btnCloseSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSearch == null) {
        break missingId;
      }

      id = R.id.btn_type_sports;
      TextView btnTypeSports = ViewBindings.findChildViewById(rootView, id);
      if (btnTypeSports == null) {
        break missingId;
      }

      id = R.id.btn_type_tv_pro;
      TextView btnTypeTvPro = ViewBindings.findChildViewById(rootView, id);
      if (btnTypeTvPro == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ll_type_toggle;
      LinearLayout llTypeToggle = ViewBindings.findChildViewById(rootView, id);
      if (llTypeToggle == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.nav_btn_search;
      ImageView navBtnSearch = ViewBindings.findChildViewById(rootView, id);
      if (navBtnSearch == null) {
        break missingId;
      }

      id = R.id.nav_logo;
      ImageView navLogo = ViewBindings.findChildViewById(rootView, id);
      if (navLogo == null) {
        break missingId;
      }

      id = R.id.normal_nav_layout;
      ConstraintLayout normalNavLayout = ViewBindings.findChildViewById(rootView, id);
      if (normalNavLayout == null) {
        break missingId;
      }

      id = R.id.rv_categories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.rv_providers;
      RecyclerView rvProviders = ViewBindings.findChildViewById(rootView, id);
      if (rvProviders == null) {
        break missingId;
      }

      id = R.id.search_mode_layout;
      LinearLayout searchModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchModeLayout == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.top_navigation_bar;
      ConstraintLayout topNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (topNavigationBar == null) {
        break missingId;
      }

      id = R.id.tv_header_navigation;
      View tvHeaderNavigation = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderNavigation == null) {
        break missingId;
      }
      // The header include is bound the same way as the bottom bar, just before the final lookup.
      LayoutTvHeaderNavigationBinding tvHeaderNavigationBinding = LayoutTvHeaderNavigationBinding.bind(tvHeaderNavigation);

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all 18 lookups succeed. The cast assumes the layout's root element is a
      // ConstraintLayout; any other root type throws ClassCastException here.
      return new ActivityTvProBinding((ConstraintLayout) rootView, bottomNavigationBarBinding,
          btnBack, btnCloseSearch, btnTypeSports, btnTypeTvPro, etSearch, llTypeToggle,
          loadingIndicator, navBtnSearch, navLogo, normalNavLayout, rvCategories, rvProviders,
          searchModeLayout, swipeRefresh, topNavigationBar, tvHeaderNavigationBinding, tvTitle);
    }
    // getResourceName gives the full name, for example "com.dortedor.app:id/btn_back". The message
    // names the first missing view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    // This line is reached only through a break, so id is always the lookup that failed and never
    // a leftover from a successful one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
