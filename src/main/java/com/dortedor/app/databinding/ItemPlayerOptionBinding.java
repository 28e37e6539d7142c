/*
 * Binds a player-option card whose MaterialCardView root doubles as the cardOption field, with an
 * ImageView and a TextView found inside it. inflate produces the card and bind looks up the two
 * children, throwing with the missing ID's name if either is absent.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dortedor.app.R;

public final class ItemPlayerOptionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object as rootView, since bind sets both from the one passed view.
   */
  @NonNull
  public final MaterialCardView cardOption;

  @NonNull
  public final ImageView ivPlayStatus;

  @NonNull
  public final TextView tvOptionTitle;

  private ItemPlayerOptionBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardOption, @NonNull ImageView ivPlayStatus,
      @NonNull TextView tvOptionTitle) {
    this.rootView = rootView;
    this.cardOption = cardOption;
    this.ivPlayStatus = ivPlayStatus;
    this.tvOptionTitle = tvOptionTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlayerOptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the card's layout params come from the
    // layout alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlayerOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below when requested, and a null
    // parent with attachToParent true would fail there.
    View root = inflater.inflate(R.layout.item_player_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlayerOptionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root itself is the card, so no lookup is done for it; this cast runs before any ID is
      // assigned, so a non-MaterialCardView root throws ClassCastException and never reaches the
      // missing-ID message.
      MaterialCardView cardOption = (MaterialCardView) rootView;

      // From here on, id tracks the current lookup so a break can name it; iv_play_status is
      // checked before tv_option_title.
      id = R.id.iv_play_status;
      ImageView ivPlayStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayStatus == null) {
        break missingId;
      }

      id = R.id.tv_option_title;
      TextView tvOptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOptionTitle == null) {
        break missingId;
      }

      return new ItemPlayerOptionBinding((MaterialCardView) rootView, cardOption, ivPlayStatus,
          tvOptionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only the two child lookups can lead here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
