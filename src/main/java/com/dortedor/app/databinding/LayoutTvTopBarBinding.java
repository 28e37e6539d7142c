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

/**
 * A view binding for the {@code layout_tv_top_bar} layout, which represents the top bar of the
 * TV interface.
 * This class provides a way to access views defined in the XML layout file in a type-safe way.
 */
public abstract class LayoutTvTopBarBinding extends ViewDataBinding {

  @NonNull
  public final ImageView btnBack;
  /**
   * The search button in the top bar.
   */
  @NonNull
  public final ImageView navBtnSearch;
  /**
   * Container for centered navigation items.
   */
  @NonNull
  public final LinearLayout navCenterContainer;
  /**
   * The application logo displayed in the top bar.
   */
  @NonNull
  public final ImageView navLogo;

  @SuppressWarnings("deprecation")
  protected LayoutTvTopBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView btnBack, ImageView navBtnSearch, LinearLayout navCenterContainer, ImageView navLogo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.navBtnSearch = navBtnSearch;
    this.navCenterContainer = navCenterContainer;
    this.navLogo = navLogo;
  }

  /**
   * Inflates the layout and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @return A new instance of this binding.
   */
  @NonNull
  public static LayoutTvTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Falls back to the component registered through DataBindingUtil, which stays null unless one
    // was set.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @param component The DataBindingComponent to use.
   * @return A new instance of this binding.
   */
  @NonNull
  @Deprecated
  public static LayoutTvTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the root is created detached and gets no layout params from a container. The
    // caller adds it to a hierarchy.
    return ViewDataBinding.<LayoutTvTopBarBinding>inflateInternal(inflater, R.layout.layout_tv_top_bar, null, false, component);
  }

  /**
   * Inflates the layout and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @param root The ViewGroup to inflate the layout into.
   * @param attachToRoot Whether to attach the inflated layout to the root.
   * @return A new instance of this binding.
   */
  @NonNull
  public static LayoutTvTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the same default component as the single-argument inflate, so both paths bind alike.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @param root The ViewGroup to inflate the layout into.
   * @param attachToRoot Whether to attach the inflated layout to the root.
   * @param component The DataBindingComponent to use.
   * @return A new instance of this binding.
   */
  @NonNull
  @Deprecated
  public static LayoutTvTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutTvTopBarBinding>inflateInternal(inflater, R.layout.layout_tv_top_bar, root, attachToRoot, component);
  }

  /**
   * Binds the given view and returns the binding.
   *
   * @param view The root view of the layout.
   * @return A new instance of this binding.
   */
  @NonNull
  public static LayoutTvTopBarBinding bind(@NonNull View view) {
    // Uses the default component, so views bound here match ones inflated without a component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Binds the given view and returns the binding.
   *
   * @param view The root view of the layout.
   * @param component The DataBindingComponent to use.
   * @return A new instance of this binding.
   */
  @NonNull
  @Deprecated
  public static LayoutTvTopBarBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the base bind returns a plain ViewDataBinding looked up by layout
    // id. The view must be the root of layout_tv_top_bar.
    return (LayoutTvTopBarBinding)bind(component, view, R.layout.layout_tv_top_bar);
  }
}
