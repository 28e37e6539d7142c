/*
 * Holds typed references to the views of the dialog_omnix_iptv layout, under a ScrollView root, so
 * callers reach widgets through fields instead of repeated lookups. Callers either inflate the
 * layout through one of the two inflate methods, which both end in bind, or pass an already
 * inflated root straight to bind. bind looks up each of the 41 child ids in a fixed order and
 * checks each for null. Only when every view is found does it call the private constructor, so an
 * instance exists only with all views present. A missing view aborts binding with a
 * NullPointerException that names the first missing id.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortedor.app.R;

public final class DialogOmnixIptvBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to ScrollView and returned by getRoot. Every field below was
   * found inside it, so it is the view to display or attach.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The fields below are public and final, and bind has checked each one for null, so callers need
   * no null checks. Each declared type is also enforced: bind assigns each lookup result to that
   * type, and a widget of another class makes the assignment throw ClassCastException.
   */
  @NonNull
  public final LinearLayout btnCheckIptv;

  @NonNull
  public final FrameLayout btnClose;

  /**
   * Declared as plain View, so any kind of widget at btn_dialog_cancel passes bind. Callers get
   * only View methods, such as click listeners and visibility, without a cast.
   */
  @NonNull
  public final View btnDialogCancel;

  @NonNull
  public final LinearLayout btnOpenLive;

  @NonNull
  public final LinearLayout btnOpenMovies;

  @NonNull
  public final LinearLayout btnOpenSeries;

  @NonNull
  public final FrameLayout btnRefreshInfo;

  /**
   * Typed as TextView, so the layout may place a TextView or any subclass of it at btn_smart_fill.
   */
  @NonNull
  public final TextView btnSmartFill;

  /**
   * etApiUrl, etPassword, etSmartFillUrl and etUsername are the only EditText fields in this
   * binding.
   */
  @NonNull
  public final EditText etApiUrl;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etSmartFillUrl;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final FrameLayout iconBlock;

  @NonNull
  public final ImageView ivOpenLive;

  @NonNull
  public final ImageView ivOpenMovies;

  @NonNull
  public final ImageView ivOpenSeries;

  @NonNull
  public final ImageView ivTogglePassword;

  /**
   * Three LinearLayout containers. bind only requires that they exist and does not change their
   * visibility or contents.
   */
  @NonNull
  public final LinearLayout layoutInputForm;

  @NonNull
  public final LinearLayout layoutIptvInfo;

  @NonNull
  public final LinearLayout layoutWelcomeHeader;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvErrorMsg;

  /**
   * First of the nineteen required tvInfo TextViews. Removing any one of them from the layout
   * makes every bind of this layout fail, not just the part that shows that value.
   */
  @NonNull
  public final TextView tvInfoConnections;

  @NonNull
  public final TextView tvInfoDaysLeft;

  @NonNull
  public final TextView tvInfoDevices;

  @NonNull
  public final TextView tvInfoExpiry;

  @NonNull
  public final TextView tvInfoExpiryDate;

  @NonNull
  public final TextView tvInfoFormats;

  @NonNull
  public final TextView tvInfoLiveCount;

  @NonNull
  public final TextView tvInfoMoviesCount;

  @NonNull
  public final TextView tvInfoPassword;

  @NonNull
  public final TextView tvInfoSeriesCount;

  @NonNull
  public final TextView tvInfoServerPorts;

  @NonNull
  public final TextView tvInfoServerProtocol;

  @NonNull
  public final TextView tvInfoServerTime;

  @NonNull
  public final TextView tvInfoServerTimezone;

  @NonNull
  public final TextView tvInfoServerUrl;

  @NonNull
  public final TextView tvInfoStatus;

  @NonNull
  public final TextView tvInfoTrial;

  @NonNull
  public final TextView tvInfoUsername;

  @NonNull
  public final TextView tvInfoWelcome;

  /**
   * Private, so bind is the only way to build an instance. All arguments are positional and many
   * share the TextView type, so swapping two of them here or in the call in bind still compiles
   * but wires the wrong views to the fields.
   */
  private DialogOmnixIptvBinding(@NonNull ScrollView rootView, @NonNull LinearLayout btnCheckIptv,
      @NonNull FrameLayout btnClose, @NonNull View btnDialogCancel,
      @NonNull LinearLayout btnOpenLive, @NonNull LinearLayout btnOpenMovies,
      @NonNull LinearLayout btnOpenSeries, @NonNull FrameLayout btnRefreshInfo,
      @NonNull TextView btnSmartFill, @NonNull EditText etApiUrl, @NonNull EditText etPassword,
      @NonNull EditText etSmartFillUrl, @NonNull EditText etUsername,
      @NonNull FrameLayout iconBlock, @NonNull ImageView ivOpenLive,
      @NonNull ImageView ivOpenMovies, @NonNull ImageView ivOpenSeries,
      @NonNull ImageView ivTogglePassword, @NonNull LinearLayout layoutInputForm,
      @NonNull LinearLayout layoutIptvInfo, @NonNull LinearLayout layoutWelcomeHeader,
      @NonNull ProgressBar pbLoading, @NonNull TextView tvErrorMsg,
      @NonNull TextView tvInfoConnections, @NonNull TextView tvInfoDaysLeft,
      @NonNull TextView tvInfoDevices, @NonNull TextView tvInfoExpiry,
      @NonNull TextView tvInfoExpiryDate, @NonNull TextView tvInfoFormats,
      @NonNull TextView tvInfoLiveCount, @NonNull TextView tvInfoMoviesCount,
      @NonNull TextView tvInfoPassword, @NonNull TextView tvInfoSeriesCount,
      @NonNull TextView tvInfoServerPorts, @NonNull TextView tvInfoServerProtocol,
      @NonNull TextView tvInfoServerTime, @NonNull TextView tvInfoServerTimezone,
      @NonNull TextView tvInfoServerUrl, @NonNull TextView tvInfoStatus,
      @NonNull TextView tvInfoTrial, @NonNull TextView tvInfoUsername,
      @NonNull TextView tvInfoWelcome) {
    // Plain field copies with no checks, because bind has already rejected any null lookup before
    // calling here.
    this.rootView = rootView;
    this.btnCheckIptv = btnCheckIptv;
    this.btnClose = btnClose;
    this.btnDialogCancel = btnDialogCancel;
    this.btnOpenLive = btnOpenLive;
    this.btnOpenMovies = btnOpenMovies;
    this.btnOpenSeries = btnOpenSeries;
    this.btnRefreshInfo = btnRefreshInfo;
    this.btnSmartFill = btnSmartFill;
    this.etApiUrl = etApiUrl;
    this.etPassword = etPassword;
    this.etSmartFillUrl = etSmartFillUrl;
    this.etUsername = etUsername;
    this.iconBlock = iconBlock;
    this.ivOpenLive = ivOpenLive;
    this.ivOpenMovies = ivOpenMovies;
    this.ivOpenSeries = ivOpenSeries;
    this.ivTogglePassword = ivTogglePassword;
    this.layoutInputForm = layoutInputForm;
    this.layoutIptvInfo = layoutIptvInfo;
    this.layoutWelcomeHeader = layoutWelcomeHeader;
    this.pbLoading = pbLoading;
    this.tvErrorMsg = tvErrorMsg;
    this.tvInfoConnections = tvInfoConnections;
    this.tvInfoDaysLeft = tvInfoDaysLeft;
    this.tvInfoDevices = tvInfoDevices;
    this.tvInfoExpiry = tvInfoExpiry;
    this.tvInfoExpiryDate = tvInfoExpiryDate;
    this.tvInfoFormats = tvInfoFormats;
    this.tvInfoLiveCount = tvInfoLiveCount;
    this.tvInfoMoviesCount = tvInfoMoviesCount;
    this.tvInfoPassword = tvInfoPassword;
    this.tvInfoSeriesCount = tvInfoSeriesCount;
    this.tvInfoServerPorts = tvInfoServerPorts;
    this.tvInfoServerProtocol = tvInfoServerProtocol;
    this.tvInfoServerTime = tvInfoServerTime;
    this.tvInfoServerTimezone = tvInfoServerTimezone;
    this.tvInfoServerUrl = tvInfoServerUrl;
    this.tvInfoStatus = tvInfoStatus;
    this.tvInfoTrial = tvInfoTrial;
    this.tvInfoUsername = tvInfoUsername;
    this.tvInfoWelcome = tvInfoWelcome;
  }

  /**
   * Returns the same ScrollView instance on every call; it never creates a view.
   */
  @NonNull
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the inflated root gets no layout params from a parent and is not
   * attached anywhere; the caller must add it to a window or container.
   */
  @NonNull
  public static DialogOmnixIptvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOmnixIptvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build the root's layout params
    // from parent, while the step below decides whether to add it.
    View root = inflater.inflate(R.layout.dialog_omnix_iptv, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException. With false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if bind throws, the root has already been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds all 41 ids. rootView itself must be a ScrollView,
   * otherwise the cast at the end throws ClassCastException after every lookup has succeeded.
   */
  @NonNull
  public static DialogOmnixIptvBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first one missing is reported below.
    int id;
    // Labeled block: a break jumps to the error path after it with id still holding the id that
    // failed. Completing all lookups reaches the return inside the block, so the code after the
    // block runs only on failure.
    missingId: {
      // id is set before each lookup. For example, if btn_check_iptv is present but btn_close is
      // not, the error path reports btn_close. Lookups run alphabetically by id name, so when
      // several views are missing only the first in that order is named.
      id = R.id.btn_check_iptv;
      // The generic return type is inferred from the variable, which forces a LinearLayout here.
      // findChildViewById searches the children of rootView, not rootView itself, and returns null
      // when rootView is not a ViewGroup; that null makes the first check fail.
      LinearLayout btnCheckIptv = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckIptv == null) {
        break missingId;
      }

      id = R.id.btn_close;
      FrameLayout btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_dialog_cancel;
      // Assigned to plain View, so this lookup fails only when the id is absent, never because of
      // the widget's type.
      View btnDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogCancel == null) {
        break missingId;
      }

      id = R.id.btn_open_live;
      LinearLayout btnOpenLive = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLive == null) {
        break missingId;
      }

      id = R.id.btn_open_movies;
      LinearLayout btnOpenMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMovies == null) {
        break missingId;
      }

      id = R.id.btn_open_series;
      LinearLayout btnOpenSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSeries == null) {
        break missingId;
      }

      id = R.id.btn_refresh_info;
      FrameLayout btnRefreshInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshInfo == null) {
        break missingId;
      }

      id = R.id.btn_smart_fill;
      TextView btnSmartFill = ViewBindings.findChildViewById(rootView, id);
      if (btnSmartFill == null) {
        break missingId;
      }

      id = R.id.et_api_url;
      EditText etApiUrl = ViewBindings.findChildViewById(rootView, id);
      if (etApiUrl == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_smart_fill_url;
      EditText etSmartFillUrl = ViewBindings.findChildViewById(rootView, id);
      if (etSmartFillUrl == null) {
        break missingId;
      }

      id = R.id.et_username;
      EditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.icon_block;
      FrameLayout iconBlock = ViewBindings.findChildViewById(rootView, id);
      if (iconBlock == null) {
        break missingId;
      }

      id = R.id.iv_open_live;
      ImageView ivOpenLive = ViewBindings.findChildViewById(rootView, id);
      if (ivOpenLive == null) {
        break missingId;
      }

      id = R.id.iv_open_movies;
      ImageView ivOpenMovies = ViewBindings.findChildViewById(rootView, id);
      if (ivOpenMovies == null) {
        break missingId;
      }

      id = R.id.iv_open_series;
      ImageView ivOpenSeries = ViewBindings.findChildViewById(rootView, id);
      if (ivOpenSeries == null) {
        break missingId;
      }

      id = R.id.iv_toggle_password;
      ImageView ivTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (ivTogglePassword == null) {
        break missingId;
      }

      id = R.id.layout_input_form;
      LinearLayout layoutInputForm = ViewBindings.findChildViewById(rootView, id);
      if (layoutInputForm == null) {
        break missingId;
      }

      id = R.id.layout_iptv_info;
      LinearLayout layoutIptvInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutIptvInfo == null) {
        break missingId;
      }

      id = R.id.layout_welcome_header;
      LinearLayout layoutWelcomeHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutWelcomeHeader == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_error_msg;
      TextView tvErrorMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMsg == null) {
        break missingId;
      }

      id = R.id.tv_info_connections;
      TextView tvInfoConnections = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoConnections == null) {
        break missingId;
      }

      id = R.id.tv_info_days_left;
      TextView tvInfoDaysLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoDaysLeft == null) {
        break missingId;
      }

      id = R.id.tv_info_devices;
      TextView tvInfoDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoDevices == null) {
        break missingId;
      }

      id = R.id.tv_info_expiry;
      TextView tvInfoExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoExpiry == null) {
        break missingId;
      }

      id = R.id.tv_info_expiry_date;
      TextView tvInfoExpiryDate = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoExpiryDate == null) {
        break missingId;
      }

      id = R.id.tv_info_formats;
      TextView tvInfoFormats = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoFormats == null) {
        break missingId;
      }

      id = R.id.tv_info_live_count;
      TextView tvInfoLiveCount = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoLiveCount == null) {
        break missingId;
      }

      id = R.id.tv_info_movies_count;
      TextView tvInfoMoviesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoMoviesCount == null) {
        break missingId;
      }

      id = R.id.tv_info_password;
      TextView tvInfoPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoPassword == null) {
        break missingId;
      }

      id = R.id.tv_info_series_count;
      TextView tvInfoSeriesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoSeriesCount == null) {
        break missingId;
      }

      id = R.id.tv_info_server_ports;
      TextView tvInfoServerPorts = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoServerPorts == null) {
        break missingId;
      }

      id = R.id.tv_info_server_protocol;
      TextView tvInfoServerProtocol = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoServerProtocol == null) {
        break missingId;
      }

      id = R.id.tv_info_server_time;
      TextView tvInfoServerTime = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoServerTime == null) {
        break missingId;
      }

      id = R.id.tv_info_server_timezone;
      TextView tvInfoServerTimezone = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoServerTimezone == null) {
        break missingId;
      }

      id = R.id.tv_info_server_url;
      TextView tvInfoServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoServerUrl == null) {
        break missingId;
      }

      id = R.id.tv_info_status;
      TextView tvInfoStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoStatus == null) {
        break missingId;
      }

      id = R.id.tv_info_trial;
      TextView tvInfoTrial = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoTrial == null) {
        break missingId;
      }

      id = R.id.tv_info_username;
      TextView tvInfoUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoUsername == null) {
        break missingId;
      }

      // Last lookup; passing this check means all 41 views were found.
      id = R.id.tv_info_welcome;
      TextView tvInfoWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoWelcome == null) {
        break missingId;
      }

      // The ScrollView cast happens only after all lookups. A wrong root type whose children are
      // all present therefore gives ClassCastException rather than the missing-view error.
      return new DialogOmnixIptvBinding((ScrollView) rootView, btnCheckIptv, btnClose,
          btnDialogCancel, btnOpenLive, btnOpenMovies, btnOpenSeries, btnRefreshInfo, btnSmartFill,
          etApiUrl, etPassword, etSmartFillUrl, etUsername, iconBlock, ivOpenLive, ivOpenMovies,
          ivOpenSeries, ivTogglePassword, layoutInputForm, layoutIptvInfo, layoutWelcomeHeader,
          pbLoading, tvErrorMsg, tvInfoConnections, tvInfoDaysLeft, tvInfoDevices, tvInfoExpiry,
          tvInfoExpiryDate, tvInfoFormats, tvInfoLiveCount, tvInfoMoviesCount, tvInfoPassword,
          tvInfoSeriesCount, tvInfoServerPorts, tvInfoServerProtocol, tvInfoServerTime,
          tvInfoServerTimezone, tvInfoServerUrl, tvInfoStatus, tvInfoTrial, tvInfoUsername,
          tvInfoWelcome);
    }
    // getResourceName turns the numeric id into a readable name of the form package:type/entry.
    // For example, if tv_info_welcome is absent, the name ends in id/tv_info_welcome.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers of bind and inflate never receive a
    // partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
