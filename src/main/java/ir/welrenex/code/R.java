package ir.welrenex.code;

/**
 * Helper class that contains constants for all of the resources that
 * are bundled with the app
 */
public final class R {

  public static final class anim {
    public static int move_from_right = 2130772009;

    private anim() {
    }
  }

  public static final class attr {

    public static int fullscreenBackgroundColor = 2130903645;

    public static int fullscreenTextColor = 2130903646;

    private attr() {
    }
  }

  public static final class color {
    public static int alert_button_text_color = 2131034139;
    public static int alert_text_color = 2131034140;
    public static int alert_text_hint_color = 2131034141;
    public static int background = 2131034144;
    public static int black = 2131034149;
    public static int black_overlay = 2131034150;
    public static int colorAccent = 2131034165;
    public static int colorPrimary = 2131034166;
    public static int colorSecondary = 2131034167;
    public static int default_background = 2131034179;
    public static int focused_stroke_color = 2131034224;
    public static int introduction_continue = 2131034229;
    public static int introduction_continue_background = 2131034230;
    public static int introduction_slider_description = 2131034231;
    public static int introduction_slider_title = 2131034232;
    public static int light_blue_600 = 2131034233;
    public static int light_blue_900 = 2131034234;
    public static int light_blue_A200 = 2131034235;
    public static int light_blue_A400 = 2131034236;
    public static int modal_background = 2131035022;
    public static int network_title = 2131035078;
    public static int notif_color = 2131035079;
    public static int purple_200 = 2131035090;
    public static int purple_500 = 2131035091;
    public static int purple_700 = 2131035092;
    public static int splash_background = 2131035099;
    public static int splash_text_color = 2131035100;
    public static int status_bar_default = 2131035101;
    public static int teal_200 = 2131035108;
    public static int teal_700 = 2131035109;
    public static int white = 2131035112;

    private color() {
    }
  }

  public static final class dimen {
    public static int button_text_padding = 2131100390;
    public static int fab_margin = 2131100455;
    public static int margin_vertical_small = 2131101173;
    public static int padding_horizontal = 2131101427;
    public static int padding_vertical = 2131101428;
    public static int splash_logo_height = 2131101429;
    public static int splash_logo_width = 2131101430;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int alert_background = 2131165303;
    public static int cancel_edit_text_background = 2131165314;
    public static int edit_text_border = 2131165340;
    public static int ic_refresh = 2131165363;
    public static int introduction_button_drawable = 2131165365;
    /**
     * Resources for the image in the first slide
     */
    public static int introduction_slide_1 = 2131165366;
    /**
     * Resources for the image in the second slide
     */
    public static int introduction_slide_2 = 2131165367;
    /**
     * Resources for the image in the third slide
     */
    public static int introduction_slide_3 = 2131165368;
    public static int launch_screen = 2131165369;
    public static int logo_splash_animation = 2131165370;
    public static int move_from_right = 2131165451;
    public static int no_internet = 2131165491;
    public static int notif_icon = 2131165492;
    public static int offline_button_background = 2131165506;
    public static int ok_button_round = 2131165507;
    public static int splash_image = 2131165508;
    public static int splash_logo = 2131165509;
    public static int splash_screen_icon = 2131165510;

    private drawable() {
    }
  }

  public static final class font {
    public static int lahzeh_fanum_bold = 2131230720;
    public static int regular = 2131230721;
    public static int vazir = 2131230722;
    public static int vazir_500 = 2131230723;
    public static int vazir_bold = 2131230724;
    public static int yekan_bakh_fanum_medium = 2131230725;
    public static int yekan_bakh_fanum_regular = 2131230726;
    public static int yekan_nakh_fanum_bold = 2131230727;

    private font() {
    }
  }

  public static final class id {

    public static int android15statusBarPlaceHolder = 2131296336;

    public static int btn_negative = 2131296365;
    public static int btn_positive = 2131296366;
    public static int buttons_container = 2131296368;
    public static int container = 2131296394;
    public static int content_root = 2131296397;
    public static int descriptionTextView = 2131296416;
    public static int dialog_input = 2131296423;
    public static int dialog_message = 2131296424;
    public static int dotsIndicator = 2131296434;
    public static int fragment_container = 2131296477;
    public static int imageView = 2131296512;
    public static int lets_go_button = 2131296530;
    public static int network_error_animation = 2131296612;
    public static int retry_button = 2131296674;
    public static int splash_container = 2131296724;
    public static int splash_loader = 2131296725;
    public static int splash_slogan_text = 2131296726;
    public static int titleTextView = 2131296785;
    public static int viewPager = 2131296810;
    public static int web_view = 2131296821;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131492892;
    public static int custom_alert_dialog = 2131492893;
    public static int custom_confirm_dialog = 2131492894;
    public static int custom_prompt_dialog = 2131492896;
    public static int fragment_introduction = 2131492914;
    public static int fragment_introduction_item = 2131492915;
    public static int fragment_network_error = 2131492916;
    public static int fragment_splash = 2131492917;
    public static int fragment_webview = 2131492918;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_monochrome = 2131623939;

    private mipmap() {
    }
  }

  public static final class raw {
    /**
     * Animated animation to display for the user when they don't have internet connection
     */
    public static int network_disconnected_animation = 2131755010;

    private raw() {
    }
  }

  public static final class string {

    public static int action_settings = 2131820571;

    public static int app_name = 2131820573;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131820597;

    public static int default_notification_channel_id = 2131820616;

    public static int default_notification_channel_name = 2131820617;

    public static int default_web_client_id = 2131820618;

    public static int download_completed_title = 2131820619;

    public static int download_failed_text = 2131820620;

    public static int download_failed_title = 2131820621;

    public static int download_notification_channel_id = 2131820622;

    public static int download_notification_channel_name = 2131820623;

    public static int download_saved_in = 2131820624;

    public static int download_started = 2131820625;

    public static int dummy_button = 2131820626;

    public static int dummy_content = 2131820627;

    public static int feedback_message = 2131820634;
    public static int feedback_title = 2131820635;
    public static int first_fragment_label = 2131820636;
    public static int gcm_defaultSenderId = 2131820637;
    public static int google_api_key = 2131820638;
    public static int google_app_id = 2131820639;
    public static int google_crash_reporting_api_key = 2131820640;
    public static int google_storage_bucket = 2131820641;
    public static int hello_first_fragment = 2131820642;
    public static int hello_second_fragment = 2131820643;
    public static int mail_feedback_button = 2131820666;
    public static int mail_feedback_message = 2131820667;
    public static int network_error_dialog_title = 2131820769;
    public static int next = 2131820770;
    public static int no_app_to_open_link = 2131820771;
    public static int no_thanks = 2131820772;
    public static int previous = 2131820778;
    public static int project_id = 2131820779;
    public static int rate_later = 2131820780;
    public static int rate_me = 2131820781;
    public static int rate_me_message = 2131820782;
    public static int rate_me_title = 2131820783;
    public static int rate_never = 2131820784;
    public static int rate_now = 2131820785;
    public static int retry_network_button = 2131820786;
    public static int second_fragment_label = 2131820791;
    public static int send_feedback = 2131820792;
    public static int splash_title = 2131820795;
    public static int store_rating_message = 2131820797;
    public static int store_rating_title = 2131820798;
    public static int title_activity_fullscreen = 2131820799;
    public static int title_activity_fullscreen2 = 2131820800;
    public static int title_activity_web_view = 2131820801;

    private string() {
    }
  }

  public static final class style {
    public static int AppFullScreenTheme = 2131886091;
    public static int CustomAlertDialog = 2131886383;
    public static int CustomButtonStyle = 2131886384;
    public static int TestTheme = 2131886590;
    public static int TestThemeFullscreen = 2131886591;
    public static int Theme_Finca_Launch = 2131886770;
    public static int Widget_Theme_Finca_ActionBar_Fullscreen = 2131887599;
    public static int Widget_Theme_Finca_ButtonBar_Fullscreen = 2131887600;

    private style() {
    }
  }

  public static final class styleable {
    public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
    public static int FullscreenAttrs_fullscreenTextColor = 1;
    public static int[] FullscreenAttrs = {
      2130903645, 2130903646
    };

    private styleable() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
    public static int file_paths = 2132017154;

    private xml() {
    }
  }

  private R() {

  }
}
