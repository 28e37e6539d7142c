/*
 * Holds typed references to the views of the layout_home_header layout: a banner pager with its
 * indicator row, three section headers, four section containers and four lists. Callers get an
 * instance from inflate, which inflates the layout and passes its root to bind, or they call bind
 * directly on a view inflated elsewhere. bind looks up every child by id in a fixed order. It
 * either returns a fully populated instance or throws, so every public field is non-null once an
 * instance exists. All fields are final and are set once by the private constructor.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.dortedor.app.R;

public final class LayoutHomeHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bannerIndicators;

  @NonNull
  public final ViewPager2 bannerViewPager;

  /**
   * Holds a nested binding built from the child view found under header_platforms, not that view
   * itself.
   */
  @NonNull
  public final SectionHeaderBinding headerPlatforms;

  @NonNull
  public final SectionHeaderBinding headerReleaseNew;

  @NonNull
  public final SectionHeaderBinding headerTvShows;

  @NonNull
  public final LinearLayout layoutPlatforms;

  @NonNull
  public final LinearLayout layoutReleaseNew;

  @NonNull
  public final LinearLayout layoutTvShows;

  @NonNull
  public final LinearLayout layoutYourApps;

  @NonNull
  public final RecyclerView rvPlatforms;

  @NonNull
  public final RecyclerView rvReleaseNew;

  @NonNull
  public final RecyclerView rvTvShows;

  @NonNull
  public final RecyclerView rvYourApps;

  /**
   * Private, so bind is the only way to build an instance, and it calls this only after every
   * lookup has succeeded.
   */
  private LayoutHomeHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bannerIndicators, @NonNull ViewPager2 bannerViewPager,
      @NonNull SectionHeaderBinding headerPlatforms, @NonNull SectionHeaderBinding headerReleaseNew,
      @NonNull SectionHeaderBinding headerTvShows, @NonNull LinearLayout layoutPlatforms,
      @NonNull LinearLayout layoutReleaseNew, @NonNull LinearLayout layoutTvShows,
      @NonNull LinearLayout layoutYourApps, @NonNull RecyclerView rvPlatforms,
      @NonNull RecyclerView rvReleaseNew, @NonNull RecyclerView rvTvShows,
      @NonNull RecyclerView rvYourApps) {
    this.rootView = rootView;
    this.bannerIndicators = bannerIndicators;
    this.bannerViewPager = bannerViewPager;
    this.headerPlatforms = headerPlatforms;
    this.headerReleaseNew = headerReleaseNew;
    this.headerTvShows = headerTvShows;
    this.layoutPlatforms = layoutPlatforms;
    this.layoutReleaseNew = layoutReleaseNew;
    this.layoutTvShows = layoutTvShows;
    this.layoutYourApps = layoutYourApps;
    this.rvPlatforms = rvPlatforms;
    this.rvReleaseNew = rvReleaseNew;
    this.rvTvShows = rvTvShows;
    this.rvYourApps = rvYourApps;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHomeHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHomeHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so parent only supplies matching
    // layout params and the addView below does the attaching. A true flag with a null parent fails
    // at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.layout_home_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing id throws only after the root has already been
    // added to the parent.
    return bind(root);
  }

  @NonNull
  public static LayoutHomeHeaderBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so after a break it still holds the id that was not found.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below; only a
    // complete pass of all thirteen lookups reaches the return.
    missingId: {
      id = R.id.banner_indicators;
      LinearLayout bannerIndicators = ViewBindings.findChildViewById(rootView, id);
      if (bannerIndicators == null) {
        break missingId;
      }

      id = R.id.banner_view_pager;
      ViewPager2 bannerViewPager = ViewBindings.findChildViewById(rootView, id);
      if (bannerViewPager == null) {
        break missingId;
      }

      id = R.id.header_platforms;
      View headerPlatforms = ViewBindings.findChildViewById(rootView, id);
      if (headerPlatforms == null) {
        break missingId;
      }
      // Each header child is wrapped in its own SectionHeaderBinding as soon as it is found,
      // before the remaining lookups run.
      SectionHeaderBinding binding_headerPlatforms = SectionHeaderBinding.bind(headerPlatforms);

      id = R.id.header_release_new;
      View headerReleaseNew = ViewBindings.findChildViewById(rootView, id);
      if (headerReleaseNew == null) {
        break missingId;
      }
      SectionHeaderBinding binding_headerReleaseNew = SectionHeaderBinding.bind(headerReleaseNew);

      id = R.id.header_tv_shows;
      View headerTvShows = ViewBindings.findChildViewById(rootView, id);
      if (headerTvShows == null) {
        break missingId;
      }
      SectionHeaderBinding binding_headerTvShows = SectionHeaderBinding.bind(headerTvShows);

      id = R.id.layout_platforms;
      LinearLayout layoutPlatforms = ViewBindings.findChildViewById(rootView, id);
      if (layoutPlatforms == null) {
        break missingId;
      }

      id = R.id.layout_release_new;
      LinearLayout layoutReleaseNew = ViewBindings.findChildViewById(rootView, id);
      if (layoutReleaseNew == null) {
        break missingId;
      }

      id = R.id.layout_tv_shows;
      LinearLayout layoutTvShows = ViewBindings.findChildViewById(rootView, id);
      if (layoutTvShows == null) {
        break missingId;
      }

      id = R.id.layout_your_apps;
      LinearLayout layoutYourApps = ViewBindings.findChildViewById(rootView, id);
      if (layoutYourApps == null) {
        break missingId;
      }

      id = R.id.rv_platforms;
      RecyclerView rvPlatforms = ViewBindings.findChildViewById(rootView, id);
      if (rvPlatforms == null) {
        break missingId;
      }

      id = R.id.rv_release_new;
      RecyclerView rvReleaseNew = ViewBindings.findChildViewById(rootView, id);
      if (rvReleaseNew == null) {
        break missingId;
      }

      id = R.id.rv_tv_shows;
      RecyclerView rvTvShows = ViewBindings.findChildViewById(rootView, id);
      if (rvTvShows == null) {
        break missingId;
      }

      id = R.id.rv_your_apps;
      RecyclerView rvYourApps = ViewBindings.findChildViewById(rootView, id);
      if (rvYourApps == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the view is not a LinearLayout, and it is
      // reached only after every lookup has succeeded.
      return new LayoutHomeHeaderBinding((LinearLayout) rootView, bannerIndicators, bannerViewPager,
          binding_headerPlatforms, binding_headerReleaseNew, binding_headerTvShows,
          layoutPlatforms, layoutReleaseNew, layoutTvShows, layoutYourApps, rvPlatforms,
          rvReleaseNew, rvTvShows, rvYourApps);
    }
    // Reached only through a break. Example: if banner_indicators is found but banner_view_pager
    // is not, id still equals R.id.banner_view_pager, getResourceName expands it into its
    // package:type/name form, and none of the later lookups run.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure surfaces as a plain NullPointerException, so a caller can tell which view was
    // missing only from the message text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
