/*
 * Wraps the about screen's view tree in typed references. Either inflate overload loads
 * R.layout.activity_about and passes the root to bind. bind looks up five required children by id
 * and builds the binding when all of them exist; otherwise it throws and names the first missing
 * view. getRoot returns the top view for the caller to display.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivityAboutBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;
   @NonNull
   public final TextView aboutTitleTextview;
   @NonNull
   public final ImageView backButton;
   @NonNull
   public final ImageView ivLogo;
   @NonNull
   public final ConstraintLayout toolbarAbout;
   @NonNull
   public final TextView tvFooter;

   /**
    * Private, so bind is the only way to get an instance, and every view it receives has already
    * passed bind's null checks.
    */
   private ActivityAboutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView aboutTitleTextview, @NonNull ImageView backButton, @NonNull ImageView ivLogo, @NonNull ConstraintLayout toolbarAbout, @NonNull TextView tvFooter) {
      this.rootView = rootView;
      this.aboutTitleTextview = aboutTitleTextview;
      this.backButton = backButton;
      this.ivLogo = ivLogo;
      this.toolbarAbout = toolbarAbout;
      this.tvFooter = tvFooter;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
      // Passes a null parent and false, so the root is built without a container and its XML
      // layout params are not resolved against one.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The inflater gets the parent only to build layout params, with false so it does not
      // attach; attaching happens below only on request, and a true flag with a null parent throws
      // a NullPointerException at addView.
      View root = inflater.inflate(R.layout.activity_about, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityAboutBinding bind(@NonNull View rootView) {
      // id is reset before each lookup, so after a failure it still holds the id of the first
      // missing view, in the order title, back button, logo, toolbar, footer.
      int id = R.id.about_title_textview;
      TextView aboutTitleTextview = ViewBindings.findChildViewById(rootView, id);
      if (aboutTitleTextview != null) {
         id = R.id.back_button;
         ImageView backButton = ViewBindings.findChildViewById(rootView, id);
         if (backButton != null) {
            id = R.id.ivLogo;
            ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivLogo != null) {
               id = R.id.toolbar_about;
               ConstraintLayout toolbarAbout = ViewBindings.findChildViewById(rootView, id);
               if (toolbarAbout != null) {
                  id = R.id.tvFooter;
                  TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
                  if (tvFooter != null) {
                     // The cast requires the root passed to bind to be a ConstraintLayout.
                     return new ActivityAboutBinding((ConstraintLayout)rootView, aboutTitleTextview, backButton, ivLogo, toolbarAbout, tvFooter);
                  }
               }
            }
         }
      }

      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
