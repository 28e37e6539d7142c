/*
 * Gives typed access to the views of the movie_detail layout, whose root is a CoordinatorLayout.
 * The inflate overloads end in bind, which looks up each view by resource ID under the root and
 * hands all of them to the private constructor; the object then only holds those references, and
 * getRoot returns the root. Of the 28 views, 22 are required and make bind throw when absent. The
 * other six (divider, movieContentContainer, movieLogo, moviePoster, posterCard, posterGlow) are
 * stored as null when missing, so callers must check them before use.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

/**
 * A view binding for the {@code movie_detail} layout, which represents the detail page of a movie.
 * This class provides a way to access views defined in the XML layout file in a type-safe way.
 */
public final class MovieDetailBinding implements ViewBinding {
  /**
   * Set by bind from a cast of the view it was given, so getRoot returns the same object that was
   * passed to bind or produced by inflate.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The back button of the movie detail page.
   */
  @NonNull
  public final ImageView btnBack;

  @Nullable
  public final View divider;

  @NonNull
  public final LinearLayout genreLangContainer;

  @NonNull
  public final ImageView ivStreamingLogo;

  @NonNull
  public final LinearLayout layoutStreamingNow;

  /**
   * The title of the "More Like This" section.
   */
  @NonNull
  public final TextView moreLikeThisTitle;

  @NonNull
  public final TextView movieAgeRating;

  @NonNull
  public final ImageView movieBanner;

  @Nullable
  public final LinearLayout movieContentContainer;

  @NonNull
  public final TextView movieDescription;

  @NonNull
  public final LinearLayout movieGenreContainer;

  @NonNull
  public final HorizontalScrollView movieGenreScroll;

  @NonNull
  public final TextView movieLanguage;

  @Nullable
  public final ImageView movieLogo;

  @Nullable
  public final ImageView moviePoster;

  @NonNull
  public final TextView movieRating;

  @NonNull
  public final LinearLayout movieRatingContainer;

  @NonNull
  public final TextView movieTitle;

  @NonNull
  public final TextView movieYear;

  @NonNull
  public final LinearLayout optionsContainer;

  @Nullable
  public final CardView posterCard;

  @Nullable
  public final View posterGlow;

  @NonNull
  public final RecyclerView rvEpisodeChunks;

  /**
   * Recycler view for other movies similar to this one.
   */
  @NonNull
  public final RecyclerView rvMoreLikeThis;

  @NonNull
  public final RecyclerView rvMovieSeasons;

  @NonNull
  public final View titleSeparator;

  @NonNull
  public final TextView tvReadMore;

  @NonNull
  public final TextView tvStreamingLabel;

  private MovieDetailBinding(@NonNull CoordinatorLayout rootView, @NonNull ImageView btnBack,
      @Nullable View divider, @NonNull LinearLayout genreLangContainer,
      @NonNull ImageView ivStreamingLogo, @NonNull LinearLayout layoutStreamingNow,
      @NonNull TextView moreLikeThisTitle, @NonNull TextView movieAgeRating,
      @NonNull ImageView movieBanner, @Nullable LinearLayout movieContentContainer,
      @NonNull TextView movieDescription, @NonNull LinearLayout movieGenreContainer,
      @NonNull HorizontalScrollView movieGenreScroll, @NonNull TextView movieLanguage,
      @Nullable ImageView movieLogo, @Nullable ImageView moviePoster, @NonNull TextView movieRating,
      @NonNull LinearLayout movieRatingContainer, @NonNull TextView movieTitle,
      @NonNull TextView movieYear, @NonNull LinearLayout optionsContainer,
      @Nullable CardView posterCard, @Nullable View posterGlow,
      @NonNull RecyclerView rvEpisodeChunks, @NonNull RecyclerView rvMoreLikeThis,
      @NonNull RecyclerView rvMovieSeasons, @NonNull View titleSeparator,
      @NonNull TextView tvReadMore, @NonNull TextView tvStreamingLabel) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.divider = divider;
    this.genreLangContainer = genreLangContainer;
    this.ivStreamingLogo = ivStreamingLogo;
    this.layoutStreamingNow = layoutStreamingNow;
    this.moreLikeThisTitle = moreLikeThisTitle;
    this.movieAgeRating = movieAgeRating;
    this.movieBanner = movieBanner;
    this.movieContentContainer = movieContentContainer;
    this.movieDescription = movieDescription;
    this.movieGenreContainer = movieGenreContainer;
    this.movieGenreScroll = movieGenreScroll;
    this.movieLanguage = movieLanguage;
    this.movieLogo = movieLogo;
    this.moviePoster = moviePoster;
    this.movieRating = movieRating;
    this.movieRatingContainer = movieRatingContainer;
    this.movieTitle = movieTitle;
    this.movieYear = movieYear;
    this.optionsContainer = optionsContainer;
    this.posterCard = posterCard;
    this.posterGlow = posterGlow;
    this.rvEpisodeChunks = rvEpisodeChunks;
    this.rvMoreLikeThis = rvMoreLikeThis;
    this.rvMovieSeasons = rvMovieSeasons;
    this.titleSeparator = titleSeparator;
    this.tvReadMore = tvReadMore;
    this.tvStreamingLabel = tvStreamingLabel;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @return A new instance of this binding.
   */
  @NonNull
  public static MovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is neither attached nor given layout params generated from
    // a parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout into the given parent and returns the binding.
   *
   * @param inflater The LayoutInflater to use.
   * @param parent The ViewGroup to inflate the layout into.
   * @param attachToParent Whether to attach the inflated layout to the parent.
   * @return A new instance of this binding.
   */
  @NonNull
  public static MovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached on purpose: with attachToRoot set to true, LayoutInflater.inflate returns
    // the parent instead of the layout's own root, and bind needs that root to cast it to
    // CoordinatorLayout.
    View root = inflater.inflate(R.layout.movie_detail, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching first does not change the lookups, since bind searches only the views under root.
    return bind(root);
  }

  /**
   * Binds the given view and returns the binding.
   *
   * @param rootView The root view of the layout.
   * @return A new instance of this binding.
   */
  @NonNull
  public static MovieDetailBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; optional views may be null.
    int id;
    // Labeled block: id always holds the last ID looked up, and any break jumps past the return to
    // the error path below, so the exception names exactly the view that was missing. Leaving the
    // block normally is impossible, because it ends in a return.
    missingId: {
      // Lookup order decides which ID is reported: if both btn_back and movie_title are missing,
      // the exception names btn_back, because its check runs first and ends the method.
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // No null check follows, so a missing divider does not stop binding; the field simply stays
      // null.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.genre_lang_container;
      LinearLayout genreLangContainer = ViewBindings.findChildViewById(rootView, id);
      if (genreLangContainer == null) {
        break missingId;
      }

      id = R.id.iv_streaming_logo;
      ImageView ivStreamingLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivStreamingLogo == null) {
        break missingId;
      }

      id = R.id.layout_streaming_now;
      LinearLayout layoutStreamingNow = ViewBindings.findChildViewById(rootView, id);
      if (layoutStreamingNow == null) {
        break missingId;
      }

      id = R.id.more_like_this_title;
      TextView moreLikeThisTitle = ViewBindings.findChildViewById(rootView, id);
      if (moreLikeThisTitle == null) {
        break missingId;
      }

      id = R.id.movie_age_rating;
      TextView movieAgeRating = ViewBindings.findChildViewById(rootView, id);
      if (movieAgeRating == null) {
        break missingId;
      }

      id = R.id.movie_banner;
      ImageView movieBanner = ViewBindings.findChildViewById(rootView, id);
      if (movieBanner == null) {
        break missingId;
      }

      // Optional like divider: the container is passed on even when null.
      id = R.id.movie_content_container;
      LinearLayout movieContentContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.movie_description;
      TextView movieDescription = ViewBindings.findChildViewById(rootView, id);
      if (movieDescription == null) {
        break missingId;
      }

      id = R.id.movie_genre_container;
      LinearLayout movieGenreContainer = ViewBindings.findChildViewById(rootView, id);
      if (movieGenreContainer == null) {
        break missingId;
      }

      id = R.id.movie_genre_scroll;
      HorizontalScrollView movieGenreScroll = ViewBindings.findChildViewById(rootView, id);
      if (movieGenreScroll == null) {
        break missingId;
      }

      id = R.id.movie_language;
      TextView movieLanguage = ViewBindings.findChildViewById(rootView, id);
      if (movieLanguage == null) {
        break missingId;
      }

      // movieLogo and moviePoster below are both optional and are stored without a check.
      id = R.id.movie_logo;
      ImageView movieLogo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.movie_poster;
      ImageView moviePoster = ViewBindings.findChildViewById(rootView, id);

      id = R.id.movie_rating;
      TextView movieRating = ViewBindings.findChildViewById(rootView, id);
      if (movieRating == null) {
        break missingId;
      }

      id = R.id.movie_rating_container;
      LinearLayout movieRatingContainer = ViewBindings.findChildViewById(rootView, id);
      if (movieRatingContainer == null) {
        break missingId;
      }

      id = R.id.movie_title;
      TextView movieTitle = ViewBindings.findChildViewById(rootView, id);
      if (movieTitle == null) {
        break missingId;
      }

      id = R.id.movie_year;
      TextView movieYear = ViewBindings.findChildViewById(rootView, id);
      if (movieYear == null) {
        break missingId;
      }

      id = R.id.options_container;
      LinearLayout optionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionsContainer == null) {
        break missingId;
      }

      // posterCard and posterGlow are the last optional views; every lookup after them is required
      // again.
      id = R.id.poster_card;
      CardView posterCard = ViewBindings.findChildViewById(rootView, id);

      id = R.id.poster_glow;
      View posterGlow = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rv_episode_chunks;
      RecyclerView rvEpisodeChunks = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodeChunks == null) {
        break missingId;
      }

      id = R.id.rv_more_like_this;
      RecyclerView rvMoreLikeThis = ViewBindings.findChildViewById(rootView, id);
      if (rvMoreLikeThis == null) {
        break missingId;
      }

      id = R.id.rv_movie_seasons;
      RecyclerView rvMovieSeasons = ViewBindings.findChildViewById(rootView, id);
      if (rvMovieSeasons == null) {
        break missingId;
      }

      id = R.id.title_separator;
      View titleSeparator = ViewBindings.findChildViewById(rootView, id);
      if (titleSeparator == null) {
        break missingId;
      }

      id = R.id.tv_read_more;
      TextView tvReadMore = ViewBindings.findChildViewById(rootView, id);
      if (tvReadMore == null) {
        break missingId;
      }

      id = R.id.tv_streaming_label;
      TextView tvStreamingLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamingLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is called directly on a root that is not a
      // CoordinatorLayout; inflate always passes the root of movie_detail.
      return new MovieDetailBinding((CoordinatorLayout) rootView, btnBack, divider,
          genreLangContainer, ivStreamingLogo, layoutStreamingNow, moreLikeThisTitle,
          movieAgeRating, movieBanner, movieContentContainer, movieDescription,
          movieGenreContainer, movieGenreScroll, movieLanguage, movieLogo, moviePoster, movieRating,
          movieRatingContainer, movieTitle, movieYear, optionsContainer, posterCard, posterGlow,
          rvEpisodeChunks, rvMoreLikeThis, rvMovieSeasons, titleSeparator, tvReadMore,
          tvStreamingLabel);
    }
    // Reached only through a break, so id is the missing view's ID; getResourceName gives the full
    // package:type/entry form, for example com.dortedor.app:id/btn_back.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a binding with a null in a
    // @NonNull field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
