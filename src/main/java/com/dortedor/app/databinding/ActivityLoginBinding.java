/*
 * Holds typed references to the views of R.layout.activity_login, a layout whose fields include
 * separate login and signup inputs and a set of QR views. inflate builds the view tree and passes
 * it to bind, which looks up each child by id in a fixed order. Twenty-four views are required and
 * make bind throw when absent; nine are optional and are left null if the inflated tree lacks
 * them. The resulting binding is immutable and tied to that one tree, and getRoot gives its
 * ConstraintLayout root.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dortedor.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Fields marked NonNull are guaranteed non-null by bind's checks; those marked Nullable are
   * stored without any check.
   */
  @NonNull
  public final TextView copyrightText;

  @NonNull
  public final Button createAccountButton;

  /**
   * Nullable because bind never tests it: the field is null whenever the inflated tree has no view
   * with this id, so callers must check it before use.
   */
  @Nullable
  public final View divider;

  @NonNull
  public final TextInputLayout dobInputLayout;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputLayout emailInputLayout;

  @NonNull
  public final Button gotoCreateAccountBtn;

  @NonNull
  public final Button gotoLoginBtn;

  /**
   * Optional, as are ivQrCode, leftSection, pbQrLoading, qrContainer, rightSection,
   * tvQrInstructions and tvQrTitle; each may be null independently of the others.
   */
  @Nullable
  public final Guideline guidelineVertical;

  @Nullable
  public final ImageView ivQrCode;

  @Nullable
  public final ScrollView leftSection;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final FrameLayout logoContainer;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final TextInputLayout nameInputLayout;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordInputLayout;

  @Nullable
  public final ProgressBar pbQrLoading;

  @NonNull
  public final CheckBox privacyCheckbox;

  @Nullable
  public final CardView qrContainer;

  @Nullable
  public final ConstraintLayout rightSection;

  @NonNull
  public final TextInputEditText signupDobInput;

  @NonNull
  public final TextInputEditText signupEmailInput;

  @NonNull
  public final TextInputLayout signupEmailInputLayout;

  @NonNull
  public final TextInputEditText signupNameInput;

  @NonNull
  public final TextInputEditText signupPasswordInput;

  @NonNull
  public final TextInputLayout signupPasswordInputLayout;

  @NonNull
  public final TextView tvForgotPassword;

  @Nullable
  public final TextView tvQrInstructions;

  @Nullable
  public final TextView tvQrTitle;

  @NonNull
  public final TextView tvWelcomeLogin;

  @NonNull
  public final TextView tvWelcomeSignup;

  @NonNull
  public final ViewFlipper viewFlipper;

  /**
   * Called only from bind, after every required view has been found; it stores each argument as
   * given, so the nine nullable ones may arrive null.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView copyrightText,
      @NonNull Button createAccountButton, @Nullable View divider,
      @NonNull TextInputLayout dobInputLayout, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout emailInputLayout, @NonNull Button gotoCreateAccountBtn,
      @NonNull Button gotoLoginBtn, @Nullable Guideline guidelineVertical,
      @Nullable ImageView ivQrCode, @Nullable ScrollView leftSection, @NonNull Button loginButton,
      @NonNull FrameLayout logoContainer, @NonNull ImageView logoImage,
      @NonNull TextInputLayout nameInputLayout, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout passwordInputLayout, @Nullable ProgressBar pbQrLoading,
      @NonNull CheckBox privacyCheckbox, @Nullable CardView qrContainer,
      @Nullable ConstraintLayout rightSection, @NonNull TextInputEditText signupDobInput,
      @NonNull TextInputEditText signupEmailInput, @NonNull TextInputLayout signupEmailInputLayout,
      @NonNull TextInputEditText signupNameInput, @NonNull TextInputEditText signupPasswordInput,
      @NonNull TextInputLayout signupPasswordInputLayout, @NonNull TextView tvForgotPassword,
      @Nullable TextView tvQrInstructions, @Nullable TextView tvQrTitle,
      @NonNull TextView tvWelcomeLogin, @NonNull TextView tvWelcomeSignup,
      @NonNull ViewFlipper viewFlipper) {
    this.rootView = rootView;
    this.copyrightText = copyrightText;
    this.createAccountButton = createAccountButton;
    this.divider = divider;
    this.dobInputLayout = dobInputLayout;
    this.emailInput = emailInput;
    this.emailInputLayout = emailInputLayout;
    this.gotoCreateAccountBtn = gotoCreateAccountBtn;
    this.gotoLoginBtn = gotoLoginBtn;
    this.guidelineVertical = guidelineVertical;
    this.ivQrCode = ivQrCode;
    this.leftSection = leftSection;
    this.loginButton = loginButton;
    this.logoContainer = logoContainer;
    this.logoImage = logoImage;
    this.nameInputLayout = nameInputLayout;
    this.passwordInput = passwordInput;
    this.passwordInputLayout = passwordInputLayout;
    this.pbQrLoading = pbQrLoading;
    this.privacyCheckbox = privacyCheckbox;
    this.qrContainer = qrContainer;
    this.rightSection = rightSection;
    this.signupDobInput = signupDobInput;
    this.signupEmailInput = signupEmailInput;
    this.signupEmailInputLayout = signupEmailInputLayout;
    this.signupNameInput = signupNameInput;
    this.signupPasswordInput = signupPasswordInput;
    this.signupPasswordInputLayout = signupPasswordInputLayout;
    this.tvForgotPassword = tvForgotPassword;
    this.tvQrInstructions = tvQrInstructions;
    this.tvQrTitle = tvQrTitle;
    this.tvWelcomeLogin = tvWelcomeLogin;
    this.tvWelcomeSignup = tvWelcomeSignup;
    this.viewFlipper = viewFlipper;
  }

  /**
   * Returns the same root that was given to bind, narrowed to ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: root gets no parent-derived layout params and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater give root layout params for that
    // parent, while attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // With attachToParent true, parent must be non-null, as addView is called on it directly; the
    // one-argument overload passes null and false, so it never attaches.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so when a required view is missing the throw comes after root
    // has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup sets id before searching, so a break leaves id on the required view that was
    // just found missing; the throw after this block depends on that.
    missingId: {
      // Lookups run in this order and stop at the first missing required view, so only the
      // earliest absent one is ever reported.
      id = R.id.copyrightText;
      TextView copyrightText = ViewBindings.findChildViewById(rootView, id);
      if (copyrightText == null) {
        break missingId;
      }

      id = R.id.createAccountButton;
      Button createAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (createAccountButton == null) {
        break missingId;
      }

      // divider is optional: there is no null test, so a missing divider is kept as null and
      // lookup goes on.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.dobInputLayout;
      TextInputLayout dobInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (dobInputLayout == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailInputLayout;
      TextInputLayout emailInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailInputLayout == null) {
        break missingId;
      }

      id = R.id.gotoCreateAccountBtn;
      Button gotoCreateAccountBtn = ViewBindings.findChildViewById(rootView, id);
      if (gotoCreateAccountBtn == null) {
        break missingId;
      }

      id = R.id.gotoLoginBtn;
      Button gotoLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (gotoLoginBtn == null) {
        break missingId;
      }

      // Optional lookups overwrite id too, which does no harm because id is read only after a
      // break, and every break follows a required lookup.
      id = R.id.guideline_vertical;
      Guideline guidelineVertical = ViewBindings.findChildViewById(rootView, id);

      id = R.id.iv_qr_code;
      ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);

      // If leftSection is absent and logoImage is absent as well, the break comes from logoImage,
      // and the message names com.dortedor.app:id/logoImage rather than the optional view.
      id = R.id.leftSection;
      ScrollView leftSection = ViewBindings.findChildViewById(rootView, id);

      // loginButton is required again, so a null test comes back after the run of optional lookups
      // above.
      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.logo_container;
      FrameLayout logoContainer = ViewBindings.findChildViewById(rootView, id);
      if (logoContainer == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.nameInputLayout;
      TextInputLayout nameInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameInputLayout == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordInputLayout;
      TextInputLayout passwordInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordInputLayout == null) {
        break missingId;
      }

      // pbQrLoading, qrContainer, rightSection and the two QR text views are optional in the same
      // way, and each is left null when not found.
      id = R.id.pb_qr_loading;
      ProgressBar pbQrLoading = ViewBindings.findChildViewById(rootView, id);

      id = R.id.privacyCheckbox;
      CheckBox privacyCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (privacyCheckbox == null) {
        break missingId;
      }

      id = R.id.qr_container;
      CardView qrContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rightSection;
      ConstraintLayout rightSection = ViewBindings.findChildViewById(rootView, id);

      // The signup fields form a run of six required lookups; if any one is absent the whole
      // binding fails, even when all the login views were found.
      id = R.id.signupDobInput;
      TextInputEditText signupDobInput = ViewBindings.findChildViewById(rootView, id);
      if (signupDobInput == null) {
        break missingId;
      }

      id = R.id.signupEmailInput;
      TextInputEditText signupEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (signupEmailInput == null) {
        break missingId;
      }

      id = R.id.signupEmailInputLayout;
      TextInputLayout signupEmailInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (signupEmailInputLayout == null) {
        break missingId;
      }

      id = R.id.signupNameInput;
      TextInputEditText signupNameInput = ViewBindings.findChildViewById(rootView, id);
      if (signupNameInput == null) {
        break missingId;
      }

      id = R.id.signupPasswordInput;
      TextInputEditText signupPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (signupPasswordInput == null) {
        break missingId;
      }

      id = R.id.signupPasswordInputLayout;
      TextInputLayout signupPasswordInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (signupPasswordInputLayout == null) {
        break missingId;
      }

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      // tvQrInstructions and tvQrTitle may be null; the two welcome texts and viewFlipper that
      // follow are required.
      id = R.id.tv_qr_instructions;
      TextView tvQrInstructions = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_qr_title;
      TextView tvQrTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tv_welcome_login;
      TextView tvWelcomeLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcomeLogin == null) {
        break missingId;
      }

      id = R.id.tv_welcome_signup;
      TextView tvWelcomeSignup = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcomeSignup == null) {
        break missingId;
      }

      // viewFlipper is the last lookup, so reaching the return below means all 24 required views
      // were found.
      id = R.id.viewFlipper;
      ViewFlipper viewFlipper = ViewBindings.findChildViewById(rootView, id);
      if (viewFlipper == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException here instead of NullPointerException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, copyrightText,
          createAccountButton, divider, dobInputLayout, emailInput, emailInputLayout,
          gotoCreateAccountBtn, gotoLoginBtn, guidelineVertical, ivQrCode, leftSection, loginButton,
          logoContainer, logoImage, nameInputLayout, passwordInput, passwordInputLayout,
          pbQrLoading, privacyCheckbox, qrContainer, rightSection, signupDobInput,
          signupEmailInput, signupEmailInputLayout, signupNameInput, signupPasswordInput,
          signupPasswordInputLayout, tvForgotPassword, tvQrInstructions, tvQrTitle,
          tvWelcomeLogin, tvWelcomeSignup, viewFlipper);
    }
    // id is always a required view here, e.g. "com.dortedor.app:id/loginButton".
    String missingId = rootView.getResources().getResourceName(id);
    // Absence is reported as NullPointerException naming the resource, rather than returning a
    // binding with a null required field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
