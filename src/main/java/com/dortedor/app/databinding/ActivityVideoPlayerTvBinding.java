/*
 * Gives typed, final references to the views of the activity_video_player_tv layout, so callers
 * reach them without repeated id lookups. The usual path is inflate, which builds the view tree
 * from the layout resource and hands its root to bind; bind can also be called directly on a tree
 * that already exists. bind looks up sixty views by id in a fixed order and stops at the first one
 * not found, throwing a NullPointerException that names that id, so a binding object exists only
 * when every lookup succeeded. The private constructor only stores what bind found. getRoot
 * returns the root ConstraintLayout, the same object that rootLayout holds.
 */
package com.dortedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.dortedor.app.R;

/**
 * Implements ViewBinding so generic code can call getRoot on it. Because the constructor is
 * private, instances can only come from bind, called directly or through inflate. The class keeps
 * no other state and does no setup on the views it holds.
 */
public final class ActivityVideoPlayerTvBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot. It is typed as ConstraintLayout because bind
   * casts the passed view to that type, and the public rootLayout field points at the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is final and assigned once in the constructor from a non-null lookup result.
   * After bind returns, none of them is null and none can later be replaced by another view.
   */
  @NonNull
  public final FrameLayout backgroundWebviewContainer;

  @NonNull
  public final LinearLayout bottomControlsContainer;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnBackSettingsHeader;

  @NonNull
  public final ImageButton btnCloseMasterSettings;

  @NonNull
  public final ImageButton btnCloseTvPro;

  /**
   * btnContinue and btnPlayFresh are AppCompatButton, while the other btn fields are ImageButton.
   * bind requests each view with its declared type, so the layout element behind each id has to be
   * of that class or a subclass.
   */
  @NonNull
  public final AppCompatButton btnContinue;

  @NonNull
  public final ImageButton btnDownload;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnMute;

  @NonNull
  public final ImageButton btnNextChannel;

  @NonNull
  public final AppCompatButton btnPlayFresh;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPrevChannel;

  @NonNull
  public final ImageButton btnRewind;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final ImageButton btnTvProChannels;

  @NonNull
  public final ConstraintLayout bufferingIndicator;

  @NonNull
  public final ConstraintLayout controlsOverlay;

  @NonNull
  public final TextView currentTime;

  @NonNull
  public final LinearLayout epgContainer;

  @NonNull
  public final HorizontalScrollView epgScrollView;

  /**
   * gestureFeedbackLayout and resumePlaybackCard use the androidx CardView type, whereas
   * masterSettingsPanel is a MaterialCardView. Only masterSettingsPanel exposes MaterialCardView
   * methods without a cast.
   */
  @NonNull
  public final CardView gestureFeedbackLayout;

  @NonNull
  public final ImageView gestureIcon;

  @NonNull
  public final ProgressBar gestureProgress;

  @NonNull
  public final TextView gestureText;

  @NonNull
  public final ImageView imgWatermark;

  @NonNull
  public final TextView liveIndicator;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final FrameLayout masterSettingsOverlay;

  @NonNull
  public final MaterialCardView masterSettingsPanel;

  @NonNull
  public final TextView menuItemAudio;

  @NonNull
  public final TextView menuItemDecoder;

  @NonNull
  public final TextView menuItemDialogueBoost;

  @NonNull
  public final TextView menuItemQuality;

  @NonNull
  public final TextView menuItemScreenMode;

  @NonNull
  public final TextView menuItemSoundMode;

  @NonNull
  public final TextView menuItemSpeed;

  @NonNull
  public final TextView menuItemSubtitle;

  @NonNull
  public final TextView menuItemVpn;

  @NonNull
  public final ImageView offlineNoticeBanner;

  /**
   * Media3 PlayerView reference; this binding only holds it and attaches no player to it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView resumeInfoText;

  @NonNull
  public final CardView resumePlaybackCard;

  /**
   * Not a separate child view: bind fills it by casting the root view, so rootLayout and getRoot()
   * always refer to the same object.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * The three RecyclerView fields are handed over bare; nothing here sets an adapter or a layout
   * manager on them.
   */
  @NonNull
  public final RecyclerView rvSettingsList;

  @NonNull
  public final RecyclerView rvStreamOptions;

  @NonNull
  public final RecyclerView rvTvProChannels;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView settingsBreadcrumbText;

  @NonNull
  public final FrameLayout settingsContentContainer;

  /**
   * settingsDivider and topShadowGradient are typed as plain View. Any element type with these ids
   * satisfies bind, and only View methods are reachable on them without a cast.
   */
  @NonNull
  public final View settingsDivider;

  @NonNull
  public final LinearLayout settingsHeader;

  @NonNull
  public final ScrollView settingsMainMenu;

  @NonNull
  public final LinearLayout settingsSubMenuContainer;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final View topShadowGradient;

  @NonNull
  public final TextView totalTime;

  @NonNull
  public final FrameLayout tvProPopupContainer;

  @NonNull
  public final TextView tvProTitle;

  @NonNull
  public final TextView videoTitle;

  private ActivityVideoPlayerTvBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout backgroundWebviewContainer,
      @NonNull LinearLayout bottomControlsContainer, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnBackSettingsHeader, @NonNull ImageButton btnCloseMasterSettings,
      @NonNull ImageButton btnCloseTvPro, @NonNull AppCompatButton btnContinue,
      @NonNull ImageButton btnDownload, @NonNull ImageButton btnForward,
      @NonNull ImageButton btnMute, @NonNull ImageButton btnNextChannel,
      @NonNull AppCompatButton btnPlayFresh, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPrevChannel, @NonNull ImageButton btnRewind,
      @NonNull ImageButton btnSettings, @NonNull ImageButton btnTvProChannels,
      @NonNull ConstraintLayout bufferingIndicator, @NonNull ConstraintLayout controlsOverlay,
      @NonNull TextView currentTime, @NonNull LinearLayout epgContainer,
      @NonNull HorizontalScrollView epgScrollView, @NonNull CardView gestureFeedbackLayout,
      @NonNull ImageView gestureIcon, @NonNull ProgressBar gestureProgress,
      @NonNull TextView gestureText, @NonNull ImageView imgWatermark,
      @NonNull TextView liveIndicator, @NonNull ProgressBar loadingSpinner,
      @NonNull FrameLayout masterSettingsOverlay, @NonNull MaterialCardView masterSettingsPanel,
      @NonNull TextView menuItemAudio, @NonNull TextView menuItemDecoder,
      @NonNull TextView menuItemDialogueBoost, @NonNull TextView menuItemQuality,
      @NonNull TextView menuItemScreenMode, @NonNull TextView menuItemSoundMode,
      @NonNull TextView menuItemSpeed, @NonNull TextView menuItemSubtitle, @NonNull TextView menuItemVpn,
      @NonNull ImageView offlineNoticeBanner, @NonNull PlayerView playerView,
      @NonNull TextView resumeInfoText, @NonNull CardView resumePlaybackCard,
      @NonNull ConstraintLayout rootLayout, @NonNull RecyclerView rvSettingsList,
      @NonNull RecyclerView rvStreamOptions, @NonNull RecyclerView rvTvProChannels,
      @NonNull SeekBar seekBar, @NonNull TextView settingsBreadcrumbText,
      @NonNull FrameLayout settingsContentContainer, @NonNull View settingsDivider,
      @NonNull LinearLayout settingsHeader, @NonNull ScrollView settingsMainMenu,
      @NonNull LinearLayout settingsSubMenuContainer, @NonNull LinearLayout topBar,
      @NonNull View topShadowGradient, @NonNull TextView totalTime,
      @NonNull FrameLayout tvProPopupContainer, @NonNull TextView tvProTitle,
      @NonNull TextView videoTitle) {
    // Assignments follow the parameter order. Many parameters share a type, so bind must pass its
    // arguments in exactly this order: swapping two TextView arguments would still compile but
    // would wire each field to the other view.
    this.rootView = rootView;
    this.backgroundWebviewContainer = backgroundWebviewContainer;
    this.bottomControlsContainer = bottomControlsContainer;
    this.btnBack = btnBack;
    this.btnBackSettingsHeader = btnBackSettingsHeader;
    this.btnCloseMasterSettings = btnCloseMasterSettings;
    this.btnCloseTvPro = btnCloseTvPro;
    this.btnContinue = btnContinue;
    this.btnDownload = btnDownload;
    this.btnForward = btnForward;
    this.btnMute = btnMute;
    this.btnNextChannel = btnNextChannel;
    this.btnPlayFresh = btnPlayFresh;
    this.btnPlayPause = btnPlayPause;
    this.btnPrevChannel = btnPrevChannel;
    this.btnRewind = btnRewind;
    this.btnSettings = btnSettings;
    this.btnTvProChannels = btnTvProChannels;
    this.bufferingIndicator = bufferingIndicator;
    this.controlsOverlay = controlsOverlay;
    this.currentTime = currentTime;
    this.epgContainer = epgContainer;
    this.epgScrollView = epgScrollView;
    this.gestureFeedbackLayout = gestureFeedbackLayout;
    this.gestureIcon = gestureIcon;
    this.gestureProgress = gestureProgress;
    this.gestureText = gestureText;
    this.imgWatermark = imgWatermark;
    this.liveIndicator = liveIndicator;
    this.loadingSpinner = loadingSpinner;
    this.masterSettingsOverlay = masterSettingsOverlay;
    this.masterSettingsPanel = masterSettingsPanel;
    this.menuItemAudio = menuItemAudio;
    this.menuItemDecoder = menuItemDecoder;
    this.menuItemDialogueBoost = menuItemDialogueBoost;
    this.menuItemQuality = menuItemQuality;
    this.menuItemScreenMode = menuItemScreenMode;
    this.menuItemSoundMode = menuItemSoundMode;
    this.menuItemSpeed = menuItemSpeed;
    this.menuItemSubtitle = menuItemSubtitle;
    this.menuItemVpn = menuItemVpn;
    this.offlineNoticeBanner = offlineNoticeBanner;
    this.playerView = playerView;
    this.resumeInfoText = resumeInfoText;
    this.resumePlaybackCard = resumePlaybackCard;
    // bind passes the root for both rootView and rootLayout, so the two fields alias one
    // ConstraintLayout.
    this.rootLayout = rootLayout;
    this.rvSettingsList = rvSettingsList;
    this.rvStreamOptions = rvStreamOptions;
    this.rvTvProChannels = rvTvProChannels;
    this.seekBar = seekBar;
    this.settingsBreadcrumbText = settingsBreadcrumbText;
    this.settingsContentContainer = settingsContentContainer;
    this.settingsDivider = settingsDivider;
    this.settingsHeader = settingsHeader;
    this.settingsMainMenu = settingsMainMenu;
    this.settingsSubMenuContainer = settingsSubMenuContainer;
    this.topBar = topBar;
    this.topShadowGradient = topShadowGradient;
    this.totalTime = totalTime;
    this.tvProPopupContainer = tvProPopupContainer;
    this.tvProTitle = tvProTitle;
    this.videoTitle = videoTitle;
  }

  /**
   * Returns the root held since construction. This is the view to place on screen, for example by
   * passing it to setContentView.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for use without a parent. It delegates with a null parent and attachToParent
   * false, so the tree is created detached and the caller must place getRoot() somewhere. With no
   * parent, LayoutInflater has nothing to build layout params from, so the root element's layout_
   * attributes are not applied here.
   */
  @NonNull
  public static ActivityVideoPlayerTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, otherwise addView is
   * called on null and throws a NullPointerException. When attachToParent is false, parent may be
   * null; a non-null parent is used by LayoutInflater only to build layout params for the root.
   */
  @NonNull
  public static ActivityVideoPlayerTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. With attach
    // set, LayoutInflater.inflate returns the parent rather than the new root. bind would then
    // receive the parent, whose class and children differ from what it expects.
    View root = inflater.inflate(R.layout.activity_video_player_tv, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so if bind then throws for a missing id, the inflated
      // tree stays attached to parent.
      parent.addView(root);
    }
    // All id lookups and the root cast happen in bind, and any exception raised there propagates
    // to the caller of inflate.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a ConstraintLayout with a descendant for every id below, each
   * of its declared type. A missing id throws a NullPointerException. A root of another class
   * throws ClassCastException at the cast into rootLayout, unless an id checked before that cast
   * is already missing, in which case the NullPointerException comes first.
   */
  @NonNull
  public static ActivityVideoPlayerTvBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name below.
    int id;
    // The labeled block works as a single failure exit: every break missingId skips the return and
    // falls through to the throw, with id still holding the id just assigned. For example, if
    // background_webview_container and bottom_controls_container are found but btn_back is not, id
    // equals R.id.btn_back at the break, so the message names btn_back. Later ids are never
    // checked.
    missingId: {
      id = R.id.background_webview_container;
      // findChildViewById is generic, so the requested type comes from the variable on the left.
      // If the id exists but belongs to an incompatible view class, the result is not null.
      // Instead, the implicit cast at this assignment throws ClassCastException, which bypasses
      // the labeled block.
      FrameLayout backgroundWebviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (backgroundWebviewContainer == null) {
        break missingId;
      }

      id = R.id.bottom_controls_container;
      LinearLayout bottomControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsContainer == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_back_settings_header;
      ImageButton btnBackSettingsHeader = ViewBindings.findChildViewById(rootView, id);
      if (btnBackSettingsHeader == null) {
        break missingId;
      }

      id = R.id.btn_close_master_settings;
      ImageButton btnCloseMasterSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseMasterSettings == null) {
        break missingId;
      }

      id = R.id.btn_close_tv_pro;
      ImageButton btnCloseTvPro = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseTvPro == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      // The element with this id must be an AppCompatButton or a subclass of it, otherwise it is
      // found but fails the implicit cast.
      AppCompatButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btn_download;
      ImageButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      ImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_next_channel;
      ImageButton btnNextChannel = ViewBindings.findChildViewById(rootView, id);
      if (btnNextChannel == null) {
        break missingId;
      }

      id = R.id.btn_play_fresh;
      AppCompatButton btnPlayFresh = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayFresh == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_prev_channel;
      ImageButton btnPrevChannel = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevChannel == null) {
        break missingId;
      }

      id = R.id.btn_rewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_tv_pro_channels;
      ImageButton btnTvProChannels = ViewBindings.findChildViewById(rootView, id);
      if (btnTvProChannels == null) {
        break missingId;
      }

      // Containers are looked up like leaf views. Only the id and the class matter, not the view's
      // position in the tree, because findViewById searches descendants at any depth.
      id = R.id.buffering_indicator;
      ConstraintLayout bufferingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (bufferingIndicator == null) {
        break missingId;
      }

      id = R.id.controls_overlay;
      ConstraintLayout controlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (controlsOverlay == null) {
        break missingId;
      }

      id = R.id.current_time;
      TextView currentTime = ViewBindings.findChildViewById(rootView, id);
      if (currentTime == null) {
        break missingId;
      }

      id = R.id.epg_container;
      LinearLayout epgContainer = ViewBindings.findChildViewById(rootView, id);
      if (epgContainer == null) {
        break missingId;
      }

      id = R.id.epg_scroll_view;
      HorizontalScrollView epgScrollView = ViewBindings.findChildViewById(rootView, id);
      if (epgScrollView == null) {
        break missingId;
      }

      id = R.id.gesture_feedback_layout;
      CardView gestureFeedbackLayout = ViewBindings.findChildViewById(rootView, id);
      if (gestureFeedbackLayout == null) {
        break missingId;
      }

      id = R.id.gesture_icon;
      ImageView gestureIcon = ViewBindings.findChildViewById(rootView, id);
      if (gestureIcon == null) {
        break missingId;
      }

      id = R.id.gesture_progress;
      ProgressBar gestureProgress = ViewBindings.findChildViewById(rootView, id);
      if (gestureProgress == null) {
        break missingId;
      }

      id = R.id.gesture_text;
      TextView gestureText = ViewBindings.findChildViewById(rootView, id);
      if (gestureText == null) {
        break missingId;
      }

      id = R.id.img_watermark;
      ImageView imgWatermark = ViewBindings.findChildViewById(rootView, id);
      if (imgWatermark == null) {
        break missingId;
      }

      id = R.id.live_indicator;
      TextView liveIndicator = ViewBindings.findChildViewById(rootView, id);
      if (liveIndicator == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.master_settings_overlay;
      FrameLayout masterSettingsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (masterSettingsOverlay == null) {
        break missingId;
      }

      id = R.id.master_settings_panel;
      MaterialCardView masterSettingsPanel = ViewBindings.findChildViewById(rootView, id);
      if (masterSettingsPanel == null) {
        break missingId;
      }

      id = R.id.menu_item_audio;
      TextView menuItemAudio = ViewBindings.findChildViewById(rootView, id);
      if (menuItemAudio == null) {
        break missingId;
      }

      id = R.id.menu_item_decoder;
      TextView menuItemDecoder = ViewBindings.findChildViewById(rootView, id);
      if (menuItemDecoder == null) {
        break missingId;
      }

      id = R.id.menu_item_dialogue_boost;
      TextView menuItemDialogueBoost = ViewBindings.findChildViewById(rootView, id);
      if (menuItemDialogueBoost == null) {
        break missingId;
      }

      id = R.id.menu_item_quality;
      TextView menuItemQuality = ViewBindings.findChildViewById(rootView, id);
      if (menuItemQuality == null) {
        break missingId;
      }

      id = R.id.menu_item_screen_mode;
      TextView menuItemScreenMode = ViewBindings.findChildViewById(rootView, id);
      if (menuItemScreenMode == null) {
        break missingId;
      }

      id = R.id.menu_item_sound_mode;
      TextView menuItemSoundMode = ViewBindings.findChildViewById(rootView, id);
      if (menuItemSoundMode == null) {
        break missingId;
      }

      id = R.id.menu_item_speed;
      TextView menuItemSpeed = ViewBindings.findChildViewById(rootView, id);
      if (menuItemSpeed == null) {
        break missingId;
      }

      id = R.id.menu_item_subtitle;
      TextView menuItemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (menuItemSubtitle == null) {
        break missingId;
      }

      id = R.id.menu_item_vpn;
      TextView menuItemVpn = ViewBindings.findChildViewById(rootView, id);
      if (menuItemVpn == null) {
        break missingId;
      }

      id = R.id.offline_notice_banner;
      ImageView offlineNoticeBanner = ViewBindings.findChildViewById(rootView, id);
      if (offlineNoticeBanner == null) {
        break missingId;
      }

      id = R.id.player_view;
      // The element for player_view must be the Media3 PlayerView or a subclass of it for the
      // implicit cast to pass.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.resume_info_text;
      TextView resumeInfoText = ViewBindings.findChildViewById(rootView, id);
      if (resumeInfoText == null) {
        break missingId;
      }

      id = R.id.resume_playback_card;
      CardView resumePlaybackCard = ViewBindings.findChildViewById(rootView, id);
      if (resumePlaybackCard == null) {
        break missingId;
      }

      // The root is cast here rather than looked up by id. A root that is not a ConstraintLayout
      // fails at this line, so an id checked after this line can only be reported missing once the
      // root cast has succeeded.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.rv_settings_list;
      RecyclerView rvSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (rvSettingsList == null) {
        break missingId;
      }

      id = R.id.rv_stream_options;
      RecyclerView rvStreamOptions = ViewBindings.findChildViewById(rootView, id);
      if (rvStreamOptions == null) {
        break missingId;
      }

      id = R.id.rv_tv_pro_channels;
      RecyclerView rvTvProChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvTvProChannels == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.settings_breadcrumb_text;
      TextView settingsBreadcrumbText = ViewBindings.findChildViewById(rootView, id);
      if (settingsBreadcrumbText == null) {
        break missingId;
      }

      id = R.id.settings_content_container;
      FrameLayout settingsContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContentContainer == null) {
        break missingId;
      }

      // Requested as a plain View, so this lookup can fail only when the id is absent, never
      // because of the view's type.
      id = R.id.settings_divider;
      View settingsDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsDivider == null) {
        break missingId;
      }

      id = R.id.settings_header;
      LinearLayout settingsHeader = ViewBindings.findChildViewById(rootView, id);
      if (settingsHeader == null) {
        break missingId;
      }

      id = R.id.settings_main_menu;
      ScrollView settingsMainMenu = ViewBindings.findChildViewById(rootView, id);
      if (settingsMainMenu == null) {
        break missingId;
      }

      id = R.id.settings_sub_menu_container;
      LinearLayout settingsSubMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsSubMenuContainer == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.top_shadow_gradient;
      View topShadowGradient = ViewBindings.findChildViewById(rootView, id);
      if (topShadowGradient == null) {
        break missingId;
      }

      id = R.id.total_time;
      TextView totalTime = ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      id = R.id.tv_pro_popup_container;
      FrameLayout tvProPopupContainer = ViewBindings.findChildViewById(rootView, id);
      if (tvProPopupContainer == null) {
        break missingId;
      }

      id = R.id.tv_pro_title;
      TextView tvProTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProTitle == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      // Reached only when all sixty lookups returned non-null. The root is cast again for the
      // rootView parameter, which cannot fail here because the same cast already succeeded for
      // rootLayout. Arguments are positional and must stay in the constructor's parameter order.
      return new ActivityVideoPlayerTvBinding((ConstraintLayout) rootView,
          backgroundWebviewContainer, bottomControlsContainer, btnBack, btnBackSettingsHeader,
          btnCloseMasterSettings, btnCloseTvPro, btnContinue, btnDownload, btnForward, btnMute,
          btnNextChannel, btnPlayFresh, btnPlayPause, btnPrevChannel, btnRewind, btnSettings,
          btnTvProChannels, bufferingIndicator, controlsOverlay, currentTime, epgContainer,
          epgScrollView, gestureFeedbackLayout, gestureIcon, gestureProgress, gestureText,
          imgWatermark, liveIndicator, loadingSpinner, masterSettingsOverlay, masterSettingsPanel,
          menuItemAudio, menuItemDecoder, menuItemDialogueBoost, menuItemQuality, menuItemScreenMode,
          menuItemSoundMode, menuItemSpeed, menuItemSubtitle, menuItemVpn, offlineNoticeBanner,
          playerView, resumeInfoText, resumePlaybackCard, rootLayout, rvSettingsList, rvStreamOptions,
          rvTvProChannels, seekBar, settingsBreadcrumbText, settingsContentContainer, settingsDivider,
          settingsHeader, settingsMainMenu, settingsSubMenuContainer, topBar, topShadowGradient,
          totalTime, tvProPopupContainer, tvProTitle, videoTitle);
    }
    // Reached only through a break, so id holds the resource id whose lookup failed.
    // getResourceName turns it into the full name in package:type/entry form, so the message can
    // be read without a table of numeric ids.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException reports the failure, in line with the @NonNull contract of every
    // field. For a missing btn_back, the message is the fixed prefix followed by a resource name
    // ending in id/btn_back.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
