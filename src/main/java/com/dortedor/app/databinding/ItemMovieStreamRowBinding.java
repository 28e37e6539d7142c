/*
 * Binds one movie-stream row: the CardView root plus two TextViews and two ImageViews taken from
 * an inflated layout. The inflate overloads create the view tree and pass it to bind, which
 * resolves the four children by ID and either returns the holder or stops with an exception naming
 * the missing ID.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class ItemMovieStreamRowBinding implements ViewBinding {
  /**
   * Filled by casting the root passed to bind to CardView; getRoot hands back this same view.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView movieNameSmall;

  @NonNull
  public final ImageView moviePosterSmall;

  @NonNull
  public final TextView movieSizeSmall;

  @NonNull
  public final ImageView playIconSmall;

  private ItemMovieStreamRowBinding(@NonNull CardView rootView, @NonNull TextView movieNameSmall,
      @NonNull ImageView moviePosterSmall, @NonNull TextView movieSizeSmall,
      @NonNull ImageView playIconSmall) {
    this.rootView = rootView;
    this.movieNameSmall = movieNameSmall;
    this.moviePosterSmall = moviePosterSmall;
    this.movieSizeSmall = movieSizeSmall;
    this.playIconSmall = playIconSmall;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieStreamRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: null parent and no attaching, so the caller must add the returned root to
    // a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieStreamRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater here; when attachToParent is true, the next step
    // adds it, and that step throws if parent is null.
    View root = inflater.inflate(R.layout.item_movie_stream_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieStreamRowBinding bind(@NonNull View rootView) {
    // Remembers which lookup is running, so the error after the labeled block can name it; if
    // movie_name_small and movie_poster_small resolve but movie_size_small does not, the message
    // names movie_size_small.
    int id;
    missingId: {
      id = R.id.movie_name_small;
      // findChildViewById searches the descendants of rootView, so these views may sit at any
      // depth below the card.
      TextView movieNameSmall = ViewBindings.findChildViewById(rootView, id);
      if (movieNameSmall == null) {
        break missingId;
      }

      id = R.id.movie_poster_small;
      ImageView moviePosterSmall = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterSmall == null) {
        break missingId;
      }

      id = R.id.movie_size_small;
      TextView movieSizeSmall = ViewBindings.findChildViewById(rootView, id);
      if (movieSizeSmall == null) {
        break missingId;
      }

      id = R.id.play_icon_small;
      ImageView playIconSmall = ViewBindings.findChildViewById(rootView, id);
      if (playIconSmall == null) {
        break missingId;
      }

      return new ItemMovieStreamRowBinding((CardView) rootView, movieNameSmall, moviePosterSmall,
          movieSizeSmall, playIconSmall);
    }
    // Reached only by a break, since every full path through the block returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
