/*
 * Wraps the account settings screen's view tree in typed references. inflate loads
 * R.layout.activity_account_settings and hands the root to bind, which looks up 21 children by id
 * in a fixed order. Fourteen of them are required, and the first one found missing stops the
 * lookup and raises an exception that names it. The other seven are fetched without a check and
 * kept even when null. All fields are final and set once in the private constructor, so bind is
 * the only path to a built instance.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.dortedor.app.R;

public final class ActivityAccountSettingsBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;
   @NonNull
   public final FrameLayout btnBack;
   @NonNull
   public final FrameLayout btnLogout;
   @NonNull
   public final FrameLayout btnScanLogin;
   @NonNull
   public final FrameLayout btnUpgrade;
   /**
    * No null check guards this lookup in bind, so this field is null when the layout lacks
    * card_account_details; test it before use.
    */
   @NonNull
   public final LinearLayout cardAccountDetails;
   /**
    * Also unchecked in bind, so it may be null.
    */
   @NonNull
   public final LinearLayout cardProfileSummary;
   @NonNull
   public final LinearLayout expiryContainer;
   /**
    * Unchecked in bind; null when the layout has no guideline_vertical.
    */
   @NonNull
   public final Guideline guidelineVertical;
   @NonNull
   public final ImageView imgCrown;
   @NonNull
   public final ShapeableImageView imgProfileInternal;
   /**
    * Unchecked in bind and may be null, like the plan history container and the empty-history
    * text.
    */
   @NonNull
   public final ImageView ivPremiumRing;
   @NonNull
   public final LinearLayout llPlanHistoryContainer;
   @NonNull
   public final LinearLayout nameLayout;
   @NonNull
   public final TextView textViewEmail;
   @NonNull
   public final TextView textViewExpiry;
   @NonNull
   public final TextView textViewName;
   /**
    * Unlike the other text views here, the phone field is unchecked in bind, so it can be null.
    */
   @NonNull
   public final TextView textViewPhone;
   @NonNull
   public final TextView textViewPlan;
   @NonNull
   public final TextView textViewUID;
   @NonNull
   public final ConstraintLayout topNavigationBar;
   /**
    * Fetched last in bind and never checked, so it may be null.
    */
   @NonNull
   public final TextView tvEmptyHistory;

   /**
    * Called only from bind, after the required views are checked; the seven optional arguments can
    * arrive null.
    */
   private ActivityAccountSettingsBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout btnBack, @NonNull FrameLayout btnLogout, @NonNull FrameLayout btnScanLogin, @NonNull FrameLayout btnUpgrade, @NonNull LinearLayout cardAccountDetails, @NonNull LinearLayout cardProfileSummary, @NonNull LinearLayout expiryContainer, @NonNull Guideline guidelineVertical, @NonNull ImageView imgCrown, @NonNull ShapeableImageView imgProfileInternal, @NonNull ImageView ivPremiumRing, @NonNull LinearLayout llPlanHistoryContainer, @NonNull LinearLayout nameLayout, @NonNull TextView textViewEmail, @NonNull TextView textViewExpiry, @NonNull TextView textViewName, @NonNull TextView textViewPhone, @NonNull TextView textViewPlan, @NonNull TextView textViewUID, @NonNull ConstraintLayout topNavigationBar, @NonNull TextView tvEmptyHistory) {
      this.rootView = rootView;
      this.btnBack = btnBack;
      this.btnLogout = btnLogout;
      this.btnScanLogin = btnScanLogin;
      this.btnUpgrade = btnUpgrade;
      this.cardAccountDetails = cardAccountDetails;
      this.cardProfileSummary = cardProfileSummary;
      this.expiryContainer = expiryContainer;
      this.guidelineVertical = guidelineVertical;
      this.imgCrown = imgCrown;
      this.imgProfileInternal = imgProfileInternal;
      this.ivPremiumRing = ivPremiumRing;
      this.llPlanHistoryContainer = llPlanHistoryContainer;
      this.nameLayout = nameLayout;
      this.textViewEmail = textViewEmail;
      this.textViewExpiry = textViewExpiry;
      this.textViewName = textViewName;
      this.textViewPhone = textViewPhone;
      this.textViewPlan = textViewPlan;
      this.textViewUID = textViewUID;
      this.topNavigationBar = topNavigationBar;
      this.tvEmptyHistory = tvEmptyHistory;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater) {
      // A null parent and no attach, so the root gets no layout params from a container.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflates without attaching, then attaches below only when asked; attachToParent true with
      // a null parent throws a NullPointerException at addView.
      View root = inflater.inflate(R.layout.activity_account_settings, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityAccountSettingsBinding bind(@NonNull View rootView) {
      // Lookups run in field order, and id is reset before each one, so after a failure it holds
      // the id of the required view that came back null. Example: a layout without name_layout
      // passes every check up to imgProfileInternal, then id becomes R.id.name_layout, the lookup
      // returns null and the message ends with id/name_layout.
      int id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack != null) {
         id = R.id.btn_logout;
         FrameLayout btnLogout = ViewBindings.findChildViewById(rootView, id);
         if (btnLogout != null) {
            id = R.id.btn_scan_login;
            FrameLayout btnScanLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnScanLogin != null) {
               id = R.id.btn_upgrade;
               FrameLayout btnUpgrade = ViewBindings.findChildViewById(rootView, id);
               if (btnUpgrade != null) {
                  // The next two lookups are not null-checked, so a missing card does not stop
                  // binding; id is overwritten again before any check reads it.
                  id = R.id.card_account_details;
                  LinearLayout cardAccountDetails = ViewBindings.findChildViewById(rootView, id);
                  id = R.id.card_profile_summary;
                  LinearLayout cardProfileSummary = ViewBindings.findChildViewById(rootView, id);
                  id = R.id.expiry_container;
                  LinearLayout expiryContainer = ViewBindings.findChildViewById(rootView, id);
                  if (expiryContainer != null) {
                     id = R.id.guideline_vertical;
                     // guidelineVertical gets no check; binding moves on to imgCrown either way.
                     Guideline guidelineVertical = ViewBindings.findChildViewById(rootView, id);
                     id = R.id.img_crown;
                     ImageView imgCrown = ViewBindings.findChildViewById(rootView, id);
                     if (imgCrown != null) {
                        id = R.id.img_profile_internal;
                        ShapeableImageView imgProfileInternal = ViewBindings.findChildViewById(rootView, id);
                        if (imgProfileInternal != null) {
                           id = R.id.iv_premium_ring;
                           // ivPremiumRing and llPlanHistoryContainer are fetched without checks,
                           // then nameLayout is required.
                           ImageView ivPremiumRing = ViewBindings.findChildViewById(rootView, id);
                           id = R.id.ll_plan_history_container;
                           LinearLayout llPlanHistoryContainer = ViewBindings.findChildViewById(rootView, id);
                           id = R.id.name_layout;
                           LinearLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
                           if (nameLayout != null) {
                              id = R.id.textViewEmail;
                              TextView textViewEmail = ViewBindings.findChildViewById(rootView, id);
                              if (textViewEmail != null) {
                                 id = R.id.textViewExpiry;
                                 TextView textViewExpiry = ViewBindings.findChildViewById(rootView, id);
                                 if (textViewExpiry != null) {
                                    id = R.id.textViewName;
                                    TextView textViewName = ViewBindings.findChildViewById(rootView, id);
                                    if (textViewName != null) {
                                       id = R.id.textViewPhone;
                                       // textViewPhone may be null; only textViewPlan below is
                                       // checked.
                                       TextView textViewPhone = ViewBindings.findChildViewById(rootView, id);
                                       id = R.id.textViewPlan;
                                       TextView textViewPlan = ViewBindings.findChildViewById(rootView, id);
                                       if (textViewPlan != null) {
                                          id = R.id.textViewUID;
                                          TextView textViewUID = ViewBindings.findChildViewById(rootView, id);
                                          if (textViewUID != null) {
                                             id = R.id.top_navigation_bar;
                                             ConstraintLayout topNavigationBar = ViewBindings.findChildViewById(rootView, id);
                                             if (topNavigationBar != null) {
                                                id = R.id.tv_empty_history;
                                                // This last lookup is unchecked and comes after
                                                // every required view has passed, so its id never
                                                // reaches the error path.
                                                TextView tvEmptyHistory = ViewBindings.findChildViewById(rootView, id);
                                                // The cast requires the root passed to bind to be a
                                                // ConstraintLayout; any other root type throws
                                                // ClassCastException.
                                                return new ActivityAccountSettingsBinding((ConstraintLayout)rootView, btnBack, btnLogout, btnScanLogin, btnUpgrade, cardAccountDetails, cardProfileSummary, expiryContainer, guidelineVertical, imgCrown, imgProfileInternal, ivPremiumRing, llPlanHistoryContainer, nameLayout, textViewEmail, textViewExpiry, textViewName, textViewPhone, textViewPlan, textViewUID, topNavigationBar, tvEmptyHistory);
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Reached only when a required lookup returned null; getResourceName turns id into a
      // readable name, such as com.dortedor.app:id/btn_logout, for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
