/*
 * Binds the search screen's layout to eight typed child views, including an EditText, a
 * RecyclerView, a ProgressBar and their containers. inflate creates the tree from
 * R.layout.activity_search and delegates to bind. bind resolves the ids in a fixed order and
 * either returns the binding or throws with the first missing id's resource name. The fields are
 * final, so one instance stays tied to one view tree.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView emptyStateText;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final ProgressBar loadingProgress;

  /**
   * This is the androidx RecyclerView; if the layout puts another view class under this id, bind
   * throws ClassCastException.
   */
  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final LinearLayout searchBarContainer;

  @NonNull
  public final ConstraintLayout searchCardView;

  @NonNull
  public final EditText searchEditText;

  /**
   * Private, so instances come only from bind, after all eight views are known to exist.
   */
  private ActivitySearchBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView emptyStateText, @NonNull LinearLayout loadingContainer,
      @NonNull ProgressBar loadingProgress, @NonNull RecyclerView rvSearchResults,
      @NonNull LinearLayout searchBarContainer, @NonNull ConstraintLayout searchCardView,
      @NonNull EditText searchEditText) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.emptyStateText = emptyStateText;
    this.loadingContainer = loadingContainer;
    this.loadingProgress = loadingProgress;
    this.rvSearchResults = rvSearchResults;
    this.searchBarContainer = searchBarContainer;
    this.searchCardView = searchCardView;
    this.searchEditText = searchEditText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the layout_ attributes on the root are not applied to any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; the parent only supplies layout params, and addView runs below
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup. For example, if only empty_state_text is absent, the
    // break after it leaves id at R.id.empty_state_text, and the lookups after it never run.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.empty_state_text;
      TextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateText == null) {
        break missingId;
      }

      id = R.id.loading_container;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.rv_search_results;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.search_bar_container;
      LinearLayout searchBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchBarContainer == null) {
        break missingId;
      }

      id = R.id.search_card_view;
      ConstraintLayout searchCardView = ViewBindings.findChildViewById(rootView, id);
      if (searchCardView == null) {
        break missingId;
      }

      id = R.id.search_edit_text;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ActivitySearchBinding((ConstraintLayout) rootView, btnBack, emptyStateText,
          loadingContainer, loadingProgress, rvSearchResults, searchBarContainer, searchCardView,
          searchEditText);
    }
    // Produces a name such as com.dortedor.app:id/search_edit_text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown here even though nothing is dereferenced, so a missing view
    // fails at bind time rather than at later use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
