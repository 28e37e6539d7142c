/*
 * Holds typed references to the views of the layout_mobile_bottom_bar layout, a bar with four
 * navigation entries: home, live, tv and tv pro. Each entry has a FrameLayout container, an icon,
 * a label and a glow view. inflate creates the root and passes it to bind, and bind can also be
 * called on a view inflated elsewhere. bind looks up sixteen children by id in a fixed order and
 * either builds a complete instance or throws at the first one missing. The bar itself is not
 * looked up, because it is the root, so bottomNavigationBar and getRoot return the same
 * LinearLayout.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class LayoutMobileBottomBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as rootView, not to a separate child, so changes made through either
   * field affect one view.
   */
  @NonNull
  public final LinearLayout bottomNavigationBar;

  /**
   * All four glow fields are typed as plain View, so only View methods are available on them
   * without a cast.
   */
  @NonNull
  public final View glowHome;

  @NonNull
  public final View glowLive;

  @NonNull
  public final View glowTv;

  @NonNull
  public final View glowTvPro;

  @NonNull
  public final ImageView iconHome;

  @NonNull
  public final ImageView iconLive;

  @NonNull
  public final ImageView iconTv;

  @NonNull
  public final ImageView iconTvPro;

  @NonNull
  public final TextView textHome;

  @NonNull
  public final TextView textLive;

  @NonNull
  public final TextView textTv;

  @NonNull
  public final TextView textTvPro;

  /**
   * The entry containers are FrameLayout here, but the TV nav items binding types its matching
   * containers as LinearLayout, so code shared by both must not assume one container type.
   */
  @NonNull
  public final FrameLayout topNavHome;

  @NonNull
  public final FrameLayout topNavLive;

  @NonNull
  public final FrameLayout topNavTv;

  @NonNull
  public final FrameLayout topNavTvPro;

  /**
   * Private, so an instance exists only after bind has found all sixteen children.
   */
  private LayoutMobileBottomBarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomNavigationBar, @NonNull View glowHome, @NonNull View glowLive,
      @NonNull View glowTv, @NonNull View glowTvPro, @NonNull ImageView iconHome,
      @NonNull ImageView iconLive, @NonNull ImageView iconTv, @NonNull ImageView iconTvPro,
      @NonNull TextView textHome, @NonNull TextView textLive, @NonNull TextView textTv,
      @NonNull TextView textTvPro, @NonNull FrameLayout topNavHome, @NonNull FrameLayout topNavLive,
      @NonNull FrameLayout topNavTv, @NonNull FrameLayout topNavTvPro) {
    this.rootView = rootView;
    this.bottomNavigationBar = bottomNavigationBar;
    this.glowHome = glowHome;
    this.glowLive = glowLive;
    this.glowTv = glowTv;
    this.glowTvPro = glowTvPro;
    this.iconHome = iconHome;
    this.iconLive = iconLive;
    this.iconTv = iconTv;
    this.iconTvPro = iconTvPro;
    this.textHome = textHome;
    this.textLive = textLive;
    this.textTv = textTv;
    this.textTvPro = textTvPro;
    this.topNavHome = topNavHome;
    this.topNavLive = topNavLive;
    this.topNavTv = topNavTv;
    this.topNavTvPro = topNavTvPro;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMobileBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMobileBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so parent only supplies layout params
    // and the addView below does the attaching. A true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.layout_mobile_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMobileBottomBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The bar is the root itself, so this cast throws ClassCastException before any lookup runs
      // if the view passed in is not a LinearLayout.
      LinearLayout bottomNavigationBar = (LinearLayout) rootView;

      // Lookups run in declaration order. The first one that returns null breaks out with id still
      // set to it, and the later lookups are skipped.
      id = R.id.glow_home;
      View glowHome = ViewBindings.findChildViewById(rootView, id);
      if (glowHome == null) {
        break missingId;
      }

      id = R.id.glow_live;
      View glowLive = ViewBindings.findChildViewById(rootView, id);
      if (glowLive == null) {
        break missingId;
      }

      id = R.id.glow_tv;
      View glowTv = ViewBindings.findChildViewById(rootView, id);
      if (glowTv == null) {
        break missingId;
      }

      id = R.id.glow_tv_pro;
      View glowTvPro = ViewBindings.findChildViewById(rootView, id);
      if (glowTvPro == null) {
        break missingId;
      }

      id = R.id.icon_home;
      ImageView iconHome = ViewBindings.findChildViewById(rootView, id);
      if (iconHome == null) {
        break missingId;
      }

      id = R.id.icon_live;
      ImageView iconLive = ViewBindings.findChildViewById(rootView, id);
      if (iconLive == null) {
        break missingId;
      }

      id = R.id.icon_tv;
      ImageView iconTv = ViewBindings.findChildViewById(rootView, id);
      if (iconTv == null) {
        break missingId;
      }

      id = R.id.icon_tv_pro;
      ImageView iconTvPro = ViewBindings.findChildViewById(rootView, id);
      if (iconTvPro == null) {
        break missingId;
      }

      id = R.id.text_home;
      TextView textHome = ViewBindings.findChildViewById(rootView, id);
      if (textHome == null) {
        break missingId;
      }

      id = R.id.text_live;
      TextView textLive = ViewBindings.findChildViewById(rootView, id);
      if (textLive == null) {
        break missingId;
      }

      id = R.id.text_tv;
      TextView textTv = ViewBindings.findChildViewById(rootView, id);
      if (textTv == null) {
        break missingId;
      }

      id = R.id.text_tv_pro;
      TextView textTvPro = ViewBindings.findChildViewById(rootView, id);
      if (textTvPro == null) {
        break missingId;
      }

      id = R.id.top_nav_home;
      FrameLayout topNavHome = ViewBindings.findChildViewById(rootView, id);
      if (topNavHome == null) {
        break missingId;
      }

      id = R.id.top_nav_live;
      FrameLayout topNavLive = ViewBindings.findChildViewById(rootView, id);
      if (topNavLive == null) {
        break missingId;
      }

      id = R.id.top_nav_tv;
      FrameLayout topNavTv = ViewBindings.findChildViewById(rootView, id);
      if (topNavTv == null) {
        break missingId;
      }

      id = R.id.top_nav_tv_pro;
      FrameLayout topNavTvPro = ViewBindings.findChildViewById(rootView, id);
      if (topNavTvPro == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView argument, so both arguments are the same
      // instance.
      return new LayoutMobileBottomBarBinding((LinearLayout) rootView, bottomNavigationBar,
          glowHome, glowLive, glowTv, glowTvPro, iconHome, iconLive, iconTv, iconTvPro, textHome,
          textLive, textTv, textTvPro, topNavHome, topNavLive, topNavTv, topNavTvPro);
    }
    // Example: if every glow and icon view exists but text_home does not, id equals R.id.text_home
    // here, and the message names that resource in package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
