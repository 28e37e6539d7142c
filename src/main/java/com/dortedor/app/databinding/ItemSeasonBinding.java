/*
 * Holds a season card: the CardView root, which also fills the cardSeason field, and a TextView
 * found by ID. bind resolves that one child and throws, naming it, if the layout lacks it.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ItemSeasonBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Same object as rootView; bind fills both from a single cast of the passed view.
   */
  @NonNull
  public final CardView cardSeason;

  @NonNull
  public final TextView tvSeasonName;

  private ItemSeasonBinding(@NonNull CardView rootView, @NonNull CardView cardSeason,
      @NonNull TextView tvSeasonName) {
    this.rootView = rootView;
    this.cardSeason = cardSeason;
    this.tvSeasonName = tvSeasonName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout params; attaching is done below on request and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_season, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeasonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // No lookup is needed for the card, since it is the root; a root of another type fails here
      // with ClassCastException before any ID check.
      CardView cardSeason = (CardView) rootView;

      // tv_season_name is the only lookup, so any missing-view error from bind always names this
      // ID.
      id = R.id.tv_season_name;
      TextView tvSeasonName = ViewBindings.findChildViewById(rootView, id);
      if (tvSeasonName == null) {
        break missingId;
      }

      return new ItemSeasonBinding((CardView) rootView, cardSeason, tvSeasonName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
