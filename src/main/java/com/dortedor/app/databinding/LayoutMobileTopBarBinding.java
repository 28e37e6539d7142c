/*
 * Declares the data binding contract for the layout_mobile_top_bar layout: five view fields for
 * back, menu, the left action group, search and the logo, which a concrete subclass fills through
 * the protected constructor. Every inflate and bind overload ends in the data binding library's
 * inflateInternal or bind, called with this layout's resource id. The overloads without a
 * component argument substitute DataBindingUtil.getDefaultComponent(). Unlike the other bindings
 * here, it extends ViewDataBinding instead of implementing ViewBinding, so instances come from the
 * library rather than from a local id lookup.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dortedor.app.R;

public abstract class LayoutMobileTopBarBinding extends ViewDataBinding {
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnMenu;

  @NonNull
  public final LinearLayout leftActions;

  @NonNull
  public final ImageView navBtnSearch;

  @NonNull
  public final ImageView navLogo;

  /**
   * The component, root and _localFieldCount go unchanged to ViewDataBinding; the view fields are
   * assigned only after that constructor returns.
   */
  protected LayoutMobileTopBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView btnBack, ImageView btnMenu, LinearLayout leftActions, ImageView navBtnSearch,
      ImageView navLogo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.btnMenu = btnMenu;
    this.leftActions = leftActions;
    this.navBtnSearch = navBtnSearch;
    this.navLogo = navLogo;
  }

  @NonNull
  public static LayoutMobileTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutMobileTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Hands this layout's id to the library, which inflates it and returns the binding for that
    // layout; the explicit type argument gives the return type.
    return ViewDataBinding.<LayoutMobileTopBarBinding>inflateInternal(inflater, R.layout.layout_mobile_top_bar, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutMobileTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutMobileTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same as the parent-taking form, but with a null parent and false, so the root is never
    // attached here.
    return ViewDataBinding.<LayoutMobileTopBarBinding>inflateInternal(inflater, R.layout.layout_mobile_top_bar, null, false, component);
  }

  @NonNull
  public static LayoutMobileTopBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutMobileTopBarBinding bind(@NonNull View view, @Nullable Object component) {
    // Delegates to the library's bind with this layout's id and casts the result to this type.
    return (LayoutMobileTopBarBinding)bind(component, view, R.layout.layout_mobile_top_bar);
  }
}
