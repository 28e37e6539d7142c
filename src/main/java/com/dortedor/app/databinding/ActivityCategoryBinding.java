/*
 * Wraps the category screen's view tree in typed references. inflate loads
 * R.layout.activity_category and passes the root to bind. bind requires five children (back
 * button, movie list, title, load-more button and toolbar) and builds the binding only when all of
 * them exist, throwing otherwise. getRoot exposes the top ConstraintLayout.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivityCategoryBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;
   @NonNull
   public final ImageView backButton;
   @NonNull
   public final RecyclerView categoryMoviesRecyclerview;
   @NonNull
   public final TextView categoryTitleTextview;
   @NonNull
   public final Button loadMoreButton;
   @NonNull
   public final ConstraintLayout toolbarCategory;

   /**
    * Private; bind calls it only after all five lookups have returned non-null views.
    */
   private ActivityCategoryBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backButton, @NonNull RecyclerView categoryMoviesRecyclerview, @NonNull TextView categoryTitleTextview, @NonNull Button loadMoreButton, @NonNull ConstraintLayout toolbarCategory) {
      this.rootView = rootView;
      this.backButton = backButton;
      this.categoryMoviesRecyclerview = categoryMoviesRecyclerview;
      this.categoryTitleTextview = categoryTitleTextview;
      this.loadMoreButton = loadMoreButton;
      this.toolbarCategory = toolbarCategory;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater) {
      // Builds the root with no parent and no attach, so it carries no container layout params.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // The parent is used only for layout params here; attaching is done below when requested,
      // and it needs a non-null parent.
      View root = inflater.inflate(R.layout.activity_category, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityCategoryBinding bind(@NonNull View rootView) {
      // id tracks the view being looked up; because each check follows its own lookup, a null
      // stops the chain with id naming that view, and later views are not searched.
      int id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton != null) {
         id = R.id.category_movies_recyclerview;
         RecyclerView categoryMoviesRecyclerview = ViewBindings.findChildViewById(rootView, id);
         if (categoryMoviesRecyclerview != null) {
            id = R.id.category_title_textview;
            TextView categoryTitleTextview = ViewBindings.findChildViewById(rootView, id);
            if (categoryTitleTextview != null) {
               id = R.id.load_more_button;
               Button loadMoreButton = ViewBindings.findChildViewById(rootView, id);
               if (loadMoreButton != null) {
                  id = R.id.toolbar_category;
                  ConstraintLayout toolbarCategory = ViewBindings.findChildViewById(rootView, id);
                  if (toolbarCategory != null) {
                     // The cast throws ClassCastException if the given root is not a
                     // ConstraintLayout.
                     return new ActivityCategoryBinding((ConstraintLayout)rootView, backButton, categoryMoviesRecyclerview, categoryTitleTextview, loadMoreButton, toolbarCategory);
                  }
               }
            }
         }
      }

      // getResourceName gives "package:type/entry". A missing back button gives "Missing required
      // view with ID: com.dortedor.app:id/back_button".
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
