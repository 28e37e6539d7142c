/*
 * Gives typed access to four navigation entries, home, live, tv and tv pro, each with a
 * LinearLayout container, an icon, a label and a glow view. The layout_tv_nav_items layout is
 * inflated directly into a parent that the caller must supply. Its views are added into that
 * parent instead of under a root of their own, so the binding's root is the parent itself, and
 * there is no parentless inflate. bind searches the root for sixteen ids in a fixed order and
 * either returns a complete instance or throws, naming the first id it could not find.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class LayoutTvNavItemsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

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
   * The containers are LinearLayout here but FrameLayout in the mobile bottom bar binding, so
   * shared code must not assume either type.
   */
  @NonNull
  public final LinearLayout topNavHome;

  @NonNull
  public final LinearLayout topNavLive;

  @NonNull
  public final LinearLayout topNavTv;

  @NonNull
  public final LinearLayout topNavTvPro;

  private LayoutTvNavItemsBinding(@NonNull View rootView, @NonNull View glowHome,
      @NonNull View glowLive, @NonNull View glowTv, @NonNull View glowTvPro,
      @NonNull ImageView iconHome, @NonNull ImageView iconLive, @NonNull ImageView iconTv,
      @NonNull ImageView iconTvPro, @NonNull TextView textHome, @NonNull TextView textLive,
      @NonNull TextView textTv, @NonNull TextView textTvPro, @NonNull LinearLayout topNavHome,
      @NonNull LinearLayout topNavLive, @NonNull LinearLayout topNavTv,
      @NonNull LinearLayout topNavTvPro) {
    this.rootView = rootView;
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
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvNavItemsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation does not stop a null at runtime; this check throws a
    // NullPointerException naming parent before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent, so the layout's children land inside parent,
    // and parent is the view bound next.
    inflater.inflate(R.layout.layout_tv_nav_items, parent);
    // The lookups cover the whole parent, including views it held before this call.
    // findChildViewById checks children in order, so an earlier child with a matching id is found
    // before the newly added one.
    return bind(parent);
  }

  @NonNull
  public static LayoutTvNavItemsBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so after a break it names the view that was not found.
    int id;
    missingId: {
      // Unlike the other bindings, the root is neither cast nor exposed as a field; every exposed
      // view comes from a child lookup.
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
      LinearLayout topNavHome = ViewBindings.findChildViewById(rootView, id);
      if (topNavHome == null) {
        break missingId;
      }

      id = R.id.top_nav_live;
      LinearLayout topNavLive = ViewBindings.findChildViewById(rootView, id);
      if (topNavLive == null) {
        break missingId;
      }

      id = R.id.top_nav_tv;
      LinearLayout topNavTv = ViewBindings.findChildViewById(rootView, id);
      if (topNavTv == null) {
        break missingId;
      }

      id = R.id.top_nav_tv_pro;
      LinearLayout topNavTvPro = ViewBindings.findChildViewById(rootView, id);
      if (topNavTvPro == null) {
        break missingId;
      }

      // rootView is stored as given with no cast, so a root of any View type is accepted.
      return new LayoutTvNavItemsBinding(rootView, glowHome, glowLive, glowTv, glowTvPro, iconHome,
          iconLive, iconTv, iconTvPro, textHome, textLive, textTv, textTvPro, topNavHome, topNavLive,
          topNavTv, topNavTvPro);
    }
    // Example: if every view is present except glow_live, id stays R.id.glow_live, the remaining
    // fourteen lookups are skipped, and the message carries that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
