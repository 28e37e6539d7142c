/*
 * Gives typed access to the views of the nav_header layout, whose root is a NestedScrollView
 * holding a profile header and sixteen navigation rows. The inflate overloads end in bind, which
 * looks up every view by ID under the root and passes them to the private constructor. Each row is
 * found as a plain View and wrapped with ItemNavRowBinding.bind, so callers reach a row's inner
 * views through a nested binding and not through the raw view. All views are required: the first
 * missing ID, in lookup order, makes bind throw before any binding is created.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.dortedor.app.R;

/**
 * A view binding for the {@code nav_header} layout, which represents the header of the
 * navigation drawer.
 * This class provides a way to access views defined in the XML layout file in a type-safe way.
 */
public final class NavHeaderBinding implements ViewBinding {
  /**
   * Set by bind from a cast of the view it was given; getRoot returns it unchanged.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Declared as ShapeableImageView, so the view found under iv_header_profile is used as that
   * class.
   */
  @NonNull
  public final ShapeableImageView ivHeaderProfile;

  /**
   * Layout container for the user profile in the navigation header.
   */
  @NonNull
  public final LinearLayout layoutHeaderProfile;

  /**
   * Holds a nested binding and not a View: bind found the row under nav_about and wrapped it with
   * ItemNavRowBinding.bind. The other ItemNavRowBinding fields below follow the same pattern, one
   * per navigation row.
   */
  @NonNull
  public final ItemNavRowBinding navAbout;

  @NonNull
  public final ItemNavRowBinding navAddPlaylist;

  @NonNull
  public final ItemNavRowBinding navContactTelegram;

  @NonNull
  public final ItemNavRowBinding navContactWebsite;

  @NonNull
  public final ItemNavRowBinding navDownloads;

  @NonNull
  public final ItemNavRowBinding navFavorites;

  @NonNull
  public final ItemNavRowBinding navFreetv;

  @NonNull
  public final ItemNavRowBinding navHome;

  @NonNull
  public final ItemNavRowBinding navLiveEvents;

  @NonNull
  public final ItemNavRowBinding navOmnixIptv;

  @NonNull
  public final ItemNavRowBinding navReportSupport;

  @NonNull
  public final ItemNavRowBinding navSettings;

  @NonNull
  public final ItemNavRowBinding navShareApp;

  @NonNull
  public final ItemNavRowBinding navStreamNow;

  @NonNull
  public final ItemNavRowBinding navTvRemote;

  @NonNull
  public final ItemNavRowBinding navTvpro;

  /**
   * The profile name displayed in the header.
   */
  @NonNull
  public final TextView tvHeaderName;

  /**
   * The status text displayed in the header.
   */
  @NonNull
  public final TextView tvHeaderStatus;

  /**
   * Private so that instances come only from bind, after every argument has been found and
   * checked; nothing here checks for null again.
   */
  private NavHeaderBinding(@NonNull NestedScrollView rootView,
      @NonNull ShapeableImageView ivHeaderProfile, @NonNull LinearLayout layoutHeaderProfile,
      @NonNull ItemNavRowBinding navAbout, @NonNull ItemNavRowBinding navAddPlaylist,
      @NonNull ItemNavRowBinding navContactTelegram,
      @NonNull ItemNavRowBinding navContactWebsite, @NonNull ItemNavRowBinding navDownloads,
      @NonNull ItemNavRowBinding navFavorites, @NonNull ItemNavRowBinding navFreetv,
      @NonNull ItemNavRowBinding navHome, @NonNull ItemNavRowBinding navLiveEvents,
      @NonNull ItemNavRowBinding navOmnixIptv, @NonNull ItemNavRowBinding navReportSupport,
      @NonNull ItemNavRowBinding navSettings, @NonNull ItemNavRowBinding navShareApp,
      @NonNull ItemNavRowBinding navStreamNow, @NonNull ItemNavRowBinding navTvRemote,
      @NonNull ItemNavRowBinding navTvpro, @NonNull TextView tvHeaderName,
      @NonNull TextView tvHeaderStatus) {
    this.rootView = rootView;
    this.ivHeaderProfile = ivHeaderProfile;
    this.layoutHeaderProfile = layoutHeaderProfile;
    this.navAbout = navAbout;
    this.navAddPlaylist = navAddPlaylist;
    this.navContactTelegram = navContactTelegram;
    this.navContactWebsite = navContactWebsite;
    this.navDownloads = navDownloads;
    this.navFavorites = navFavorites;
    this.navFreetv = navFreetv;
    this.navHome = navHome;
    this.navLiveEvents = navLiveEvents;
    this.navOmnixIptv = navOmnixIptv;
    this.navReportSupport = navReportSupport;
    this.navSettings = navSettings;
    this.navShareApp = navShareApp;
    this.navStreamNow = navStreamNow;
    this.navTvRemote = navTvRemote;
    this.navTvpro = navTvpro;
    this.tvHeaderName = tvHeaderName;
    this.tvHeaderStatus = tvHeaderStatus;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @return A new instance of this binding.
   */
  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is neither attached nor given layout params generated from
    // a parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout into the given parent and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @param parent The ViewGroup to inflate the layout into.
   * @param attachToParent Whether to attach the inflated layout to the parent.
   * @return A new instance of this binding.
   */
  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, because with attachToRoot set to true, LayoutInflater.inflate would
    // return the parent, and bind must cast the layout's own root to NestedScrollView.
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs on the inflated root, whether or not it was attached, since all lookups search
    // below it.
    return bind(root);
  }

  /**
   * Binds the given view and returns the binding.
   *
   * @param rootView The root view of the layout.
   * @return A new instance of this binding.
   */
  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing.
    int id;
    // Labeled block: id always holds the last ID looked up, and each break skips the return to
    // reach the error path below, which reports that ID.
    missingId: {
      // Order matters only for reporting: if several views are missing, the exception names the
      // first one in this sequence, here iv_header_profile.
      id = R.id.iv_header_profile;
      ShapeableImageView ivHeaderProfile = ViewBindings.findChildViewById(rootView, id);
      if (ivHeaderProfile == null) {
        break missingId;
      }

      id = R.id.layout_header_profile;
      LinearLayout layoutHeaderProfile = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderProfile == null) {
        break missingId;
      }

      id = R.id.nav_about;
      // Looked up as a plain View because only the row's root is needed here; its inner views are
      // resolved by the nested binding.
      View navAbout = ViewBindings.findChildViewById(rootView, id);
      if (navAbout == null) {
        break missingId;
      }
      // Wrapped only after the null check, so ItemNavRowBinding.bind never receives null. If that
      // call throws, the exception leaves this method directly and never reaches the missing-ID
      // report below.
      ItemNavRowBinding binding_navAbout = ItemNavRowBinding.bind(navAbout);

      id = R.id.nav_add_playlist;
      View navAddPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (navAddPlaylist == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navAddPlaylist = ItemNavRowBinding.bind(navAddPlaylist);

      id = R.id.nav_contact_telegram;
      View navContactTelegram = ViewBindings.findChildViewById(rootView, id);
      if (navContactTelegram == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navContactTelegram = ItemNavRowBinding.bind(navContactTelegram);

      id = R.id.nav_contact_website;
      View navContactWebsite = ViewBindings.findChildViewById(rootView, id);
      if (navContactWebsite == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navContactWebsite = ItemNavRowBinding.bind(navContactWebsite);

      id = R.id.nav_downloads;
      View navDownloads = ViewBindings.findChildViewById(rootView, id);
      if (navDownloads == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navDownloads = ItemNavRowBinding.bind(navDownloads);

      id = R.id.nav_favorites;
      View navFavorites = ViewBindings.findChildViewById(rootView, id);
      if (navFavorites == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navFavorites = ItemNavRowBinding.bind(navFavorites);

      id = R.id.nav_freetv;
      View navFreetv = ViewBindings.findChildViewById(rootView, id);
      if (navFreetv == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navFreetv = ItemNavRowBinding.bind(navFreetv);

      id = R.id.nav_home;
      View navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navHome = ItemNavRowBinding.bind(navHome);

      id = R.id.nav_live_events;
      View navLiveEvents = ViewBindings.findChildViewById(rootView, id);
      if (navLiveEvents == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navLiveEvents = ItemNavRowBinding.bind(navLiveEvents);

      id = R.id.nav_omnix_iptv;
      View navOmnixIptv = ViewBindings.findChildViewById(rootView, id);
      if (navOmnixIptv == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navOmnixIptv = ItemNavRowBinding.bind(navOmnixIptv);

      id = R.id.nav_report_support;
      View navReportSupport = ViewBindings.findChildViewById(rootView, id);
      if (navReportSupport == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navReportSupport = ItemNavRowBinding.bind(navReportSupport);

      id = R.id.nav_settings;
      View navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navSettings = ItemNavRowBinding.bind(navSettings);

      id = R.id.nav_share_app;
      View navShareApp = ViewBindings.findChildViewById(rootView, id);
      if (navShareApp == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navShareApp = ItemNavRowBinding.bind(navShareApp);

      id = R.id.nav_stream_now;
      View navStreamNow = ViewBindings.findChildViewById(rootView, id);
      if (navStreamNow == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navStreamNow = ItemNavRowBinding.bind(navStreamNow);

      id = R.id.nav_tv_remote;
      View navTvRemote = ViewBindings.findChildViewById(rootView, id);
      if (navTvRemote == null) {
        break missingId;
      }
      ItemNavRowBinding binding_navTvRemote = ItemNavRowBinding.bind(navTvRemote);

      id = R.id.nav_tvpro;
      View navTvpro = ViewBindings.findChildViewById(rootView, id);
      if (navTvpro == null) {
        break missingId;
      }
      // Last of the sixteen rows; the two header text views are looked up after it.
      ItemNavRowBinding binding_navTvpro = ItemNavRowBinding.bind(navTvpro);

      // Header name and status come last, so a missing text view is reported only when every row
      // was found.
      id = R.id.tv_header_name;
      TextView tvHeaderName = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderName == null) {
        break missingId;
      }

      id = R.id.tv_header_status;
      TextView tvHeaderStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is called directly on a root that is not a
      // NestedScrollView; inflate always passes the root of nav_header.
      return new NavHeaderBinding((NestedScrollView) rootView, ivHeaderProfile,
          layoutHeaderProfile, binding_navAbout, binding_navAddPlaylist,
          binding_navContactTelegram, binding_navContactWebsite, binding_navDownloads,
          binding_navFavorites, binding_navFreetv, binding_navHome, binding_navLiveEvents,
          binding_navOmnixIptv, binding_navReportSupport, binding_navSettings, binding_navShareApp,
          binding_navStreamNow, binding_navTvRemote, binding_navTvpro, tvHeaderName, tvHeaderStatus);
    }
    // Reached only through a break; getResourceName turns the failing id into its full name, for
    // example com.dortedor.app:id/nav_home.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller ever holds a NavHeaderBinding with a missing
    // row or header view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
