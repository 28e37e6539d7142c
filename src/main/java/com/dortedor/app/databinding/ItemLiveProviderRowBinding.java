/*
 * Wraps one inflated provider-row layout and exposes its root LinearLayout, an ImageView, a second
 * LinearLayout, a RecyclerView and a TextView as final fields. Both inflate overloads end in bind,
 * which resolves every child by ID and either builds the holder or throws, naming the first ID it
 * could not find.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ItemLiveProviderRowBinding implements ViewBinding {
  /**
   * getRoot returns this view, and bind fills it with a cast to LinearLayout, so a layout whose
   * root is another type fails with ClassCastException before any lookup.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMore;

  @NonNull
  public final LinearLayout llProviderHeader;

  @NonNull
  public final RecyclerView rvProviderMatches;

  @NonNull
  public final TextView tvProviderHeaderName;

  private ItemLiveProviderRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivMore,
      @NonNull LinearLayout llProviderHeader, @NonNull RecyclerView rvProviderMatches,
      @NonNull TextView tvProviderHeaderName) {
    this.rootView = rootView;
    this.ivMore = ivMore;
    this.llProviderHeader = llProviderHeader;
    this.rvProviderMatches = rvProviderMatches;
    this.tvProviderHeaderName = tvProviderHeaderName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveProviderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveProviderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lets the inflater build layout params for the root, and false keeps the root
    // detached; it is attached by hand below, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_live_provider_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveProviderRowBinding bind(@NonNull View rootView) {
    // Holds the ID last tried, so a break reports the first missing view in this fixed order:
    // iv_more, ll_provider_header, rv_provider_matches, then tv_provider_header_name.
    int id;
    missingId: {
      id = R.id.iv_more;
      ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
      if (ivMore == null) {
        break missingId;
      }

      id = R.id.ll_provider_header;
      LinearLayout llProviderHeader = ViewBindings.findChildViewById(rootView, id);
      if (llProviderHeader == null) {
        break missingId;
      }

      id = R.id.rv_provider_matches;
      RecyclerView rvProviderMatches = ViewBindings.findChildViewById(rootView, id);
      if (rvProviderMatches == null) {
        break missingId;
      }

      id = R.id.tv_provider_header_name;
      TextView tvProviderHeaderName = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderHeaderName == null) {
        break missingId;
      }

      return new ItemLiveProviderRowBinding((LinearLayout) rootView, ivMore, llProviderHeader,
          rvProviderMatches, tvProviderHeaderName);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message names
    // the view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
