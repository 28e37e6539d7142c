package androidx.viewpager;

public final class R {

   private R() {}

   public static final class attr {
      public static int alpha = 2130968630;
      public static int font = 2130969175;
      public static int fontProviderAuthority = 2130969177;
      public static int fontProviderCerts = 2130969178;
      public static int fontProviderFetchStrategy = 2130969180;
      public static int fontProviderFetchTimeout = 2130969181;
      public static int fontProviderPackage = 2130969182;
      public static int fontProviderQuery = 2130969183;
      public static int fontStyle = 2130969185;
      public static int fontVariationSettings = 2130969186;
      public static int fontWeight = 2130969187;
      public static int ttcIndex = 2130969982;

      private attr() {}
   }

   public static final class color {
      public static int notification_action_color_filter = 2131100503;
      public static int notification_icon_bg_color = 2131100504;
      public static int ripple_material_light = 2131100515;
      public static int secondary_text_default_material_light = 2131100517;

      private color() {}
   }

   public static final class dimen {
      public static int compat_button_inset_horizontal_material = 2131165324;
      public static int compat_button_inset_vertical_material = 2131165325;
      public static int compat_button_padding_horizontal_material = 2131165326;
      public static int compat_button_padding_vertical_material = 2131165327;
      public static int compat_control_corner_material = 2131165328;
      public static int compat_notification_large_icon_max_height = 2131165329;
      public static int compat_notification_large_icon_max_width = 2131165330;
      public static int notification_action_icon_size = 2131166068;
      public static int notification_action_text_size = 2131166069;
      public static int notification_big_circle_margin = 2131166070;
      public static int notification_content_margin_start = 2131166071;
      public static int notification_large_icon_height = 2131166072;
      public static int notification_large_icon_width = 2131166073;
      public static int notification_main_column_padding_top = 2131166074;
      public static int notification_media_narrow_margin = 2131166075;
      public static int notification_right_icon_size = 2131166076;
      public static int notification_right_side_padding_top = 2131166077;
      public static int notification_small_icon_background_padding = 2131166078;
      public static int notification_small_icon_size_as_large = 2131166079;
      public static int notification_subtext_size = 2131166080;
      public static int notification_top_pad = 2131166081;
      public static int notification_top_pad_large_text = 2131166082;

      private dimen() {}
   }

   public static final class drawable {
      public static int notification_action_background = 2131231495;
      public static int notification_bg = 2131231496;
      public static int notification_bg_low = 2131231497;
      public static int notification_bg_low_normal = 2131231498;
      public static int notification_bg_low_pressed = 2131231499;
      public static int notification_bg_normal = 2131231500;
      public static int notification_bg_normal_pressed = 2131231501;
      public static int notification_icon_background = 2131231502;
      public static int notification_template_icon_bg = 2131231504;
      public static int notification_template_icon_low_bg = 2131231505;
      public static int notification_tile_bg = 2131231506;
      public static int notify_panel_notification_icon_bg = 2131231507;

      private drawable() {}
   }

   public static final class id {
      public static int action_container = 2131361852;
      public static int action_divider = 2131361854;
      public static int action_image = 2131361855;
      public static int action_text = 2131361861;
      public static int actions = 2131361862;
      public static int async = 2131361887;
      public static int blocking = 2131361909;
      public static int chronometer = 2131362055;
      public static int forever = 2131362252;
      public static int icon = 2131362294;
      public static int icon_group = 2131362296;
      public static int info = 2131362324;
      public static int italic = 2131362331;
      public static int line1 = 2131362392;
      public static int line3 = 2131362393;
      public static int normal = 2131362630;
      public static int notification_background = 2131362633;
      public static int notification_main_column = 2131362634;
      public static int notification_main_column_container = 2131362635;
      public static int right_icon = 2131362716;
      public static int right_side = 2131362719;
      public static int tag_transition_group = 2131362880;
      public static int tag_unhandled_key_event_manager = 2131362881;
      public static int tag_unhandled_key_listeners = 2131362882;
      public static int text = 2131362884;
      public static int text2 = 2131362885;
      public static int time = 2131362914;
      public static int title = 2131362915;

      private id() {}
   }

   public static final class integer {
      public static int status_bar_notification_info_maxnum = 2131427408;

      private integer() {}
   }

   public static final class layout {
      public static int notification_action = 2131558612;
      public static int notification_action_tombstone = 2131558613;
      public static int notification_template_custom_big = 2131558620;
      public static int notification_template_icon_group = 2131558621;
      public static int notification_template_part_chronometer = 2131558625;
      public static int notification_template_part_time = 2131558626;

      private layout() {}
   }

   public static final class string {
      public static int status_bar_notification_info_overflow = 2131952103;

      private string() {}
   }

   public static final class style {
      public static int TextAppearance_Compat_Notification = 2132017668;
      public static int TextAppearance_Compat_Notification_Info = 2132017669;
      public static int TextAppearance_Compat_Notification_Line2 = 2132017671;
      public static int TextAppearance_Compat_Notification_Time = 2132017674;
      public static int TextAppearance_Compat_Notification_Title = 2132017676;
      public static int Widget_Compat_NotificationActionContainer = 2132018060;
      public static int Widget_Compat_NotificationActionText = 2132018061;

      private style() {}
   }

   public static final class styleable {
      public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968630, 2130969289};
      public static int ColorStateListItem_alpha = 3;
      public static int ColorStateListItem_android_alpha = 1;
      public static int ColorStateListItem_android_color = 0;
      public static int ColorStateListItem_android_lStar = 2;
      public static int ColorStateListItem_lStar = 4;
      public static int[] FontFamily = new int[]{2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184};
      public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969175, 2130969185, 2130969186, 2130969187, 2130969982};
      public static int FontFamilyFont_android_font = 0;
      public static int FontFamilyFont_android_fontStyle = 2;
      public static int FontFamilyFont_android_fontVariationSettings = 4;
      public static int FontFamilyFont_android_fontWeight = 1;
      public static int FontFamilyFont_android_ttcIndex = 3;
      public static int FontFamilyFont_font = 5;
      public static int FontFamilyFont_fontStyle = 6;
      public static int FontFamilyFont_fontVariationSettings = 7;
      public static int FontFamilyFont_fontWeight = 8;
      public static int FontFamilyFont_ttcIndex = 9;
      public static int FontFamily_fontProviderAuthority = 0;
      public static int FontFamily_fontProviderCerts = 1;
      public static int FontFamily_fontProviderFallbackQuery = 2;
      public static int FontFamily_fontProviderFetchStrategy = 3;
      public static int FontFamily_fontProviderFetchTimeout = 4;
      public static int FontFamily_fontProviderPackage = 5;
      public static int FontFamily_fontProviderQuery = 6;
      public static int FontFamily_fontProviderSystemFontFamily = 7;
      public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      public static int[] GradientColorItem = new int[]{16843173, 16844052};
      public static int GradientColorItem_android_color = 0;
      public static int GradientColorItem_android_offset = 1;
      public static int GradientColor_android_centerColor = 7;
      public static int GradientColor_android_centerX = 3;
      public static int GradientColor_android_centerY = 4;
      public static int GradientColor_android_endColor = 1;
      public static int GradientColor_android_endX = 10;
      public static int GradientColor_android_endY = 11;
      public static int GradientColor_android_gradientRadius = 5;
      public static int GradientColor_android_startColor = 0;
      public static int GradientColor_android_startX = 8;
      public static int GradientColor_android_startY = 9;
      public static int GradientColor_android_tileMode = 6;
      public static int GradientColor_android_type = 2;

      private styleable() {}
   }
}
