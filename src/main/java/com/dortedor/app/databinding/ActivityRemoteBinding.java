/*
 * Binds the remote screen's layout: eighteen child views of mixed types become public final fields
 * of one object, set once and never reassigned. inflate builds the view tree from
 * R.layout.activity_remote and hands it to bind. bind looks up each id in a fixed order and either
 * returns the binding or throws, naming the first id it could not find. Callers reach the tree
 * through getRoot and the individual views through the fields.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivityRemoteBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it already typed as
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBackNav;

  /**
   * Field types follow the view classes in the layout; if the layout uses a different class for
   * one of these ids, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout btnBackRemote;

  @NonNull
  public final TextView btnChDown;

  @NonNull
  public final TextView btnChUp;

  @NonNull
  public final FrameLayout btnDown;

  @NonNull
  public final FrameLayout btnLeft;

  @NonNull
  public final FrameLayout btnMenu;

  @NonNull
  public final FrameLayout btnOk;

  @NonNull
  public final FrameLayout btnRight;

  @NonNull
  public final FrameLayout btnUp;

  @NonNull
  public final TextView btnVolDown;

  @NonNull
  public final TextView btnVolUp;

  @NonNull
  public final ConstraintLayout dpadContainer;

  @NonNull
  public final LinearLayout pillCh;

  @NonNull
  public final LinearLayout pillVol;

  @NonNull
  public final ConstraintLayout secondaryControls;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvStatus;

  /**
   * Receives views that bind has already checked for null. Many arguments share a type, so a
   * swapped argument would still compile, and the argument order must match the call at the end of
   * bind.
   */
  private ActivityRemoteBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnBackNav, @NonNull FrameLayout btnBackRemote,
      @NonNull TextView btnChDown, @NonNull TextView btnChUp, @NonNull FrameLayout btnDown,
      @NonNull FrameLayout btnLeft, @NonNull FrameLayout btnMenu, @NonNull FrameLayout btnOk,
      @NonNull FrameLayout btnRight, @NonNull FrameLayout btnUp, @NonNull TextView btnVolDown,
      @NonNull TextView btnVolUp, @NonNull ConstraintLayout dpadContainer,
      @NonNull LinearLayout pillCh, @NonNull LinearLayout pillVol,
      @NonNull ConstraintLayout secondaryControls, @NonNull LinearLayout topBar,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnBackNav = btnBackNav;
    this.btnBackRemote = btnBackRemote;
    this.btnChDown = btnChDown;
    this.btnChUp = btnChUp;
    this.btnDown = btnDown;
    this.btnLeft = btnLeft;
    this.btnMenu = btnMenu;
    this.btnOk = btnOk;
    this.btnRight = btnRight;
    this.btnUp = btnUp;
    this.btnVolDown = btnVolDown;
    this.btnVolUp = btnVolUp;
    this.dpadContainer = dpadContainer;
    this.pillCh = pillCh;
    this.pillVol = pillVol;
    this.secondaryControls = secondaryControls;
    this.topBar = topBar;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the parent only supplies layout params, and addView
    // attaches the view when asked; attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRemoteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // All lookups sit in one labeled block. A break skips the constructor call and falls through
    // to the throw, with id still holding the resource that was not found.
    missingId: {
      id = R.id.btn_back_nav;
      ImageView btnBackNav = ViewBindings.findChildViewById(rootView, id);
      if (btnBackNav == null) {
        break missingId;
      }

      id = R.id.btn_back_remote;
      FrameLayout btnBackRemote = ViewBindings.findChildViewById(rootView, id);
      if (btnBackRemote == null) {
        break missingId;
      }

      id = R.id.btn_ch_down;
      TextView btnChDown = ViewBindings.findChildViewById(rootView, id);
      if (btnChDown == null) {
        break missingId;
      }

      id = R.id.btn_ch_up;
      TextView btnChUp = ViewBindings.findChildViewById(rootView, id);
      if (btnChUp == null) {
        break missingId;
      }

      id = R.id.btn_down;
      FrameLayout btnDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDown == null) {
        break missingId;
      }

      id = R.id.btn_left;
      FrameLayout btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      FrameLayout btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      FrameLayout btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btn_right;
      FrameLayout btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.btn_up;
      FrameLayout btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.btn_vol_down;
      TextView btnVolDown = ViewBindings.findChildViewById(rootView, id);
      if (btnVolDown == null) {
        break missingId;
      }

      id = R.id.btn_vol_up;
      TextView btnVolUp = ViewBindings.findChildViewById(rootView, id);
      if (btnVolUp == null) {
        break missingId;
      }

      // Containers are required too: if dpad_container is absent, bind fails here even though
      // every button above was found.
      id = R.id.dpad_container;
      ConstraintLayout dpadContainer = ViewBindings.findChildViewById(rootView, id);
      if (dpadContainer == null) {
        break missingId;
      }

      id = R.id.pill_ch;
      LinearLayout pillCh = ViewBindings.findChildViewById(rootView, id);
      if (pillCh == null) {
        break missingId;
      }

      id = R.id.pill_vol;
      LinearLayout pillVol = ViewBindings.findChildViewById(rootView, id);
      if (pillVol == null) {
        break missingId;
      }

      id = R.id.secondary_controls;
      ConstraintLayout secondaryControls = ViewBindings.findChildViewById(rootView, id);
      if (secondaryControls == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException instead of the NullPointerException below.
      return new ActivityRemoteBinding((ConstraintLayout) rootView, btnBackNav, btnBackRemote,
          btnChDown, btnChUp, btnDown, btnLeft, btnMenu, btnOk, btnRight, btnUp, btnVolDown,
          btnVolUp, dpadContainer, pillCh, pillVol, secondaryControls, topBar, tvStatus);
    }
    // Turns the numeric id into its full resource name for the message, for example
    // com.dortedor.app:id/btn_ok.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout missing any of the eighteen ids fails when the screen is first bound, before any
    // field could be read as null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
