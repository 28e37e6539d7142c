/*
 * Binds the views of the activity_tv_pro_channel_list layout to typed fields. Unlike a binding
 * where every view is mandatory, it splits its views into two groups. Thirteen are required: bind
 * checks each one and throws on the first that is absent. The other twenty-one are looked up but
 * may stay null, so callers must null-check them. Inflation, attaching and lookup follow the same
 * path as the other binding: either inflate method ends in bind, which looks up the IDs in field
 * order and builds the instance once no required lookup has failed.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivityTvProChannelListBinding implements ViewBinding {
  /**
   * Layout root returned by getRoot; bind casts it to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so the lookup accepts any view type under btn_back. Callers get only
   * View methods unless they cast.
   */
  @NonNull
  public final View btnBack;

  @NonNull
  public final ImageView btnChooseCategory;

  /**
   * Null when the inflated tree has no btn_watch_now. Code that sets listeners or text on it must
   * check for null first.
   */
  @Nullable
  public final Button btnWatchNow;

  @Nullable
  public final View categoryDivider;

  @NonNull
  public final EditText etSearch;

  @Nullable
  public final FrameLayout flMiniPlayerContainer;

  @Nullable
  public final ImageView imgMiniPlayerPlaceholder;

  @Nullable
  public final ImageView ivMiniChannelLogo;

  @Nullable
  public final ImageView ivNextPoster;

  @Nullable
  public final ImageView ivNowPoster;

  @Nullable
  public final LinearLayout layoutCategoryContainer;

  @Nullable
  public final LinearLayout llChannelInfo;

  @NonNull
  public final ProgressBar loadingIndicator;

  /**
   * The Media3 PlayerView for the mini player. It is nullable like the other mini player fields,
   * so playback code has to cope with its absence.
   */
  @Nullable
  public final PlayerView miniPlayerView;

  /**
   * Typed as a plain View, like btnBack and searchBackBtn, so click handling works without knowing
   * the concrete view class.
   */
  @NonNull
  public final View navBtnSearch;

  @Nullable
  public final View navDivider;

  @Nullable
  public final ConstraintLayout rightInfoPanel;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final RecyclerView rvChannels;

  @NonNull
  public final View searchBackBtn;

  @NonNull
  public final ConstraintLayout searchBarLayout;

  @Nullable
  public final ScrollView svEpgInfo;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Nullable, unlike topNavigationBar just below it, which bind requires.
   */
  @Nullable
  public final ConstraintLayout topNavTvPro;

  @NonNull
  public final ConstraintLayout topNavigationBar;

  @Nullable
  public final TextView tvComingUpTitle;

  @Nullable
  public final TextView tvCurrentShowName;

  @Nullable
  public final TextView tvCurrentShowTime;

  @Nullable
  public final TextView tvMiniChannelName;

  @Nullable
  public final TextView tvNextShowName;

  @Nullable
  public final TextView tvNextShowTime;

  @NonNull
  public final TextView tvNoChannels;

  @Nullable
  public final TextView tvNowPlayingTitle;

  @NonNull
  public final TextView tvPageTitle;

  /**
   * Stores every argument unchanged, including nulls for optional views; it adds no checks of its
   * own.
   */
  private ActivityTvProChannelListBinding(@NonNull ConstraintLayout rootView, @NonNull View btnBack,
      @NonNull ImageView btnChooseCategory, @Nullable Button btnWatchNow,
      @Nullable View categoryDivider, @NonNull EditText etSearch,
      @Nullable FrameLayout flMiniPlayerContainer, @Nullable ImageView imgMiniPlayerPlaceholder,
      @Nullable ImageView ivMiniChannelLogo, @Nullable ImageView ivNextPoster,
      @Nullable ImageView ivNowPoster, @Nullable LinearLayout layoutCategoryContainer,
      @Nullable LinearLayout llChannelInfo, @NonNull ProgressBar loadingIndicator,
      @Nullable PlayerView miniPlayerView, @NonNull View navBtnSearch, @Nullable View navDivider,
      @Nullable ConstraintLayout rightInfoPanel, @NonNull RecyclerView rvCategories,
      @NonNull RecyclerView rvChannels, @NonNull View searchBackBtn,
      @NonNull ConstraintLayout searchBarLayout, @Nullable ScrollView svEpgInfo,
      @NonNull SwipeRefreshLayout swipeRefreshLayout, @Nullable ConstraintLayout topNavTvPro,
      @NonNull ConstraintLayout topNavigationBar, @Nullable TextView tvComingUpTitle,
      @Nullable TextView tvCurrentShowName, @Nullable TextView tvCurrentShowTime,
      @Nullable TextView tvMiniChannelName, @Nullable TextView tvNextShowName,
      @Nullable TextView tvNextShowTime, @NonNull TextView tvNoChannels,
      @Nullable TextView tvNowPlayingTitle, @NonNull TextView tvPageTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChooseCategory = btnChooseCategory;
    this.btnWatchNow = btnWatchNow;
    this.categoryDivider = categoryDivider;
    this.etSearch = etSearch;
    this.flMiniPlayerContainer = flMiniPlayerContainer;
    this.imgMiniPlayerPlaceholder = imgMiniPlayerPlaceholder;
    this.ivMiniChannelLogo = ivMiniChannelLogo;
    this.ivNextPoster = ivNextPoster;
    this.ivNowPoster = ivNowPoster;
    this.layoutCategoryContainer = layoutCategoryContainer;
    this.llChannelInfo = llChannelInfo;
    this.loadingIndicator = loadingIndicator;
    this.miniPlayerView = miniPlayerView;
    this.navBtnSearch = navBtnSearch;
    this.navDivider = navDivider;
    this.rightInfoPanel = rightInfoPanel;
    this.rvCategories = rvCategories;
    this.rvChannels = rvChannels;
    this.searchBackBtn = searchBackBtn;
    this.searchBarLayout = searchBarLayout;
    this.svEpgInfo = svEpgInfo;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.topNavTvPro = topNavTvPro;
    this.topNavigationBar = topNavigationBar;
    this.tvComingUpTitle = tvComingUpTitle;
    this.tvCurrentShowName = tvCurrentShowName;
    this.tvCurrentShowTime = tvCurrentShowTime;
    this.tvMiniChannelName = tvMiniChannelName;
    this.tvNextShowName = tvNextShowName;
    this.tvNextShowTime = tvNextShowTime;
    this.tvNoChannels = tvNoChannels;
    this.tvNowPlayingTitle = tvNowPlayingTitle;
    this.tvPageTitle = tvPageTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTvProChannelListBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent to supply layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvProChannelListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout's own root is returned. A given parent still
    // supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_tv_pro_channel_list, parent, false);
    if (attachToParent) {
      // Attaches by hand. With attachToParent true, a null parent causes a NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTvProChannelListBinding bind(@NonNull View rootView) {
    // Views missing from some layout variants are left null; a missing required view is
    // reported by its resource name.
    int id;
    // id is reassigned before every lookup, optional ones included. A required lookup breaks
    // immediately after its own assignment, so id names the failed view when control reaches the
    // throw.
    missingId: {
      id = R.id.btn_back;
      View btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_choose_category;
      ImageView btnChooseCategory = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseCategory == null) {
        break missingId;
      }

      // No null check: a missing btn_watch_now leaves btnWatchNow null and binding continues. The
      // next assignment overwrites id, so an optional ID can never appear in the error message.
      id = R.id.btn_watch_now;
      Button btnWatchNow = ViewBindings.findChildViewById(rootView, id);

      id = R.id.category_divider;
      View categoryDivider = ViewBindings.findChildViewById(rootView, id);

      // Required lookups are interleaved with optional ones. For example, if btn_watch_now and
      // et_search are both missing, bind throws naming et_search.
      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.fl_mini_player_container;
      FrameLayout flMiniPlayerContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.img_mini_player_placeholder;
      ImageView imgMiniPlayerPlaceholder = ViewBindings.findChildViewById(rootView, id);

      id = R.id.iv_mini_channel_logo;
      ImageView ivMiniChannelLogo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.iv_next_poster;
      ImageView ivNextPoster = ViewBindings.findChildViewById(rootView, id);

      id = R.id.iv_now_poster;
      ImageView ivNowPoster = ViewBindings.findChildViewById(rootView, id);

      id = R.id.layout_category_container;
      LinearLayout layoutCategoryContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_channel_info;
      LinearLayout llChannelInfo = ViewBindings.findChildViewById(rootView, id);

      // Required; unlike the mini player and EPG views around it, this indicator must exist in
      // every inflated tree.
      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // An absent mini player view does not stop binding; only the required views below can still
      // make bind throw.
      id = R.id.mini_player_view;
      PlayerView miniPlayerView = ViewBindings.findChildViewById(rootView, id);

      id = R.id.nav_btn_search;
      View navBtnSearch = ViewBindings.findChildViewById(rootView, id);
      if (navBtnSearch == null) {
        break missingId;
      }

      id = R.id.nav_divider;
      View navDivider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.right_info_panel;
      ConstraintLayout rightInfoPanel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rv_categories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.rv_channels;
      RecyclerView rvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvChannels == null) {
        break missingId;
      }

      id = R.id.search_back_btn;
      View searchBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBackBtn == null) {
        break missingId;
      }

      id = R.id.search_bar_layout;
      ConstraintLayout searchBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchBarLayout == null) {
        break missingId;
      }

      // Optional like the other EPG text and poster views; it stays null if the layout has no
      // sv_epg_info.
      id = R.id.sv_epg_info;
      ScrollView svEpgInfo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.top_nav_tv_pro;
      ConstraintLayout topNavTvPro = ViewBindings.findChildViewById(rootView, id);

      id = R.id.top_navigation_bar;
      ConstraintLayout topNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (topNavigationBar == null) {
        break missingId;
      }

      id = R.id.tv_coming_up_title;
      TextView tvComingUpTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_current_show_name;
      TextView tvCurrentShowName = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_current_show_time;
      TextView tvCurrentShowTime = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_mini_channel_name;
      TextView tvMiniChannelName = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_next_show_name;
      TextView tvNextShowName = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_next_show_time;
      TextView tvNextShowTime = ViewBindings.findChildViewById(rootView, id);

      // Required even though the neighbouring show and title text views are optional.
      id = R.id.tv_no_channels;
      TextView tvNoChannels = ViewBindings.findChildViewById(rootView, id);
      if (tvNoChannels == null) {
        break missingId;
      }

      id = R.id.tv_now_playing_title;
      TextView tvNowPlayingTitle = ViewBindings.findChildViewById(rootView, id);

      // Last required lookup. After it, every @NonNull parameter passed to the constructor has
      // been checked.
      id = R.id.tv_page_title;
      TextView tvPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPageTitle == null) {
        break missingId;
      }

      // Reached only when all 13 required lookups succeed, and passes whatever the optional
      // lookups returned. The cast assumes a ConstraintLayout root; any other root type throws
      // ClassCastException here.
      return new ActivityTvProChannelListBinding((ConstraintLayout) rootView, btnBack,
          btnChooseCategory, btnWatchNow, categoryDivider, etSearch, flMiniPlayerContainer,
          imgMiniPlayerPlaceholder, ivMiniChannelLogo, ivNextPoster, ivNowPoster,
          layoutCategoryContainer, llChannelInfo, loadingIndicator, miniPlayerView, navBtnSearch,
          navDivider, rightInfoPanel, rvCategories, rvChannels, searchBackBtn, searchBarLayout,
          svEpgInfo, swipeRefreshLayout, topNavTvPro, topNavigationBar, tvComingUpTitle,
          tvCurrentShowName, tvCurrentShowTime, tvMiniChannelName, tvNextShowName, tvNextShowTime,
          tvNoChannels, tvNowPlayingTitle, tvPageTitle);
    }
    // getResourceName returns the full name, for example "com.dortedor.app:id/rv_channels". The
    // message names the first missing required view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so the message names a required view. For example, with
    // rv_channels missing it ends in the full name shown in the comment above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
