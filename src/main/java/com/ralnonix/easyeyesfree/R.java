package com.ralnonix.easyeyesfree;

public final class R {
    public static final class array {
        public static final int menu=0x7f080000;
    }
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adSizes=0x7f010001;
        public static final int adUnitId=0x7f010002;
        public static final int cameraBearing=0x7f010004;
        public static final int cameraTargetLat=0x7f010005;
        public static final int cameraTargetLng=0x7f010006;
        public static final int cameraTilt=0x7f010007;
        public static final int cameraZoom=0x7f010008;
        public static final int mapType=0x7f010003;
        public static final int uiCompass=0x7f010009;
        public static final int uiRotateGestures=0x7f01000a;
        public static final int uiScrollGestures=0x7f01000b;
        public static final int uiTiltGestures=0x7f01000c;
        public static final int uiZoomControls=0x7f01000d;
        public static final int uiZoomGestures=0x7f01000e;
        public static final int useViewLifecycle=0x7f01000f;
        public static final int zOrderOnTop=0x7f010010;
    }
    public static final class color{
        public static final int common_action_bar_splitter=0x7f040009;
        public static final int common_signin_btn_dark_text_default=0x7f040000;
        public static final int common_signin_btn_dark_text_disabled=0x7f040002;
        public static final int common_signin_btn_dark_text_focused=0x7f040003;
        public static final int common_signin_btn_dark_text_pressed=0x7f040001;
        public static final int common_signin_btn_default_background=0x7f040008;
        public static final int common_signin_btn_light_text_default=0x7f040004;
        public static final int common_signin_btn_light_text_disabled=0x7f040006;
        public static final int common_signin_btn_light_text_focused=0x7f040007;
        public static final int common_signin_btn_light_text_pressed=0x7f040005;
        public static final int common_signin_btn_text_dark=0x7f04000e;
        public static final int common_signin_btn_text_light=0x7f04000f;
        public static final int dark_gray=0x7f04000a;
        public static final int easy_eyes_dark=0x7f04000d;
        public static final int easy_eyes_light=0x7f04000c;
        public static final int light_gray=0x7f04000b;
    }
    public static final class drawable{
        public static final int arrow=0x7f020014;
        public static final int _btn_check_holo_dark=0x7f020000;
        public static final int _btn_check_off_disabled_focused_holo_dark=0x7f020001;
        public static final int _btn_check_off_disabled_holo_dark=0x7f020002;
        public static final int _btn_check_off_focused_holo_dark=0x7f020003;
        public static final int _btn_check_off_holo_dark=0x7f020004;
        public static final int _btn_check_off_pressed_holo_dark=0x7f020005;
        public static final int _btn_check_on_disabled_focused_holo_dark=0x7f020006;
        public static final int _btn_check_on_disabled_holo_dark=0x7f020007;
        public static final int _btn_check_on_focused_holo_dark=0x7f020008;
        public static final int _btn_check_on_holo_dark=0x7f020009;
        public static final int _btn_check_on_pressed_holo_dark=0x7f02000a;
        public static final int _scrubber_control_disabled_holo=0x7f02000b;
        public static final int _scrubber_control_focused_holo=0x7f02000c;
        public static final int _scrubber_control_normal_holo=0x7f02000d;
        public static final int _scrubber_control_pressed_holo=0x7f02000e;
        public static final int _scrubber_control_selector_holo_dark=0x7f02000f;
        public static final int _scrubber_primary_holo=0x7f020010;
        public static final int _scrubber_progress_horizontal_holo_dark=0x7f020011;
        public static final int _scrubber_secondary_holo=0x7f020012;
        public static final int _scrubber_track_holo_dark=0x7f020013;
        public static final int closed_eye=0x7f020015;
        public static final int common_signin_btn_icon_dark=0x7f020016;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020017;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020018;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020019;
        public static final int common_signin_btn_icon_disabled_light=0x7f02001a;
        public static final int common_signin_btn_icon_focus_dark=0x7f02001b;
        public static final int common_signin_btn_icon_focus_light=0x7f02001c;
        public static final int common_signin_btn_icon_light=0x7f02001d;
        public static final int common_signin_btn_icon_normal_dark=0x7f02001e;
        public static final int common_signin_btn_icon_normal_light=0x7f02001f;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020020;
        public static final int common_signin_btn_icon_pressed_light=0x7f020021;
        public static final int common_signin_btn_text_dark=0x7f020022;
        public static final int common_signin_btn_text_disabled_dark=0x7f020023;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020024;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020025;
        public static final int common_signin_btn_text_disabled_light=0x7f020026;
        public static final int common_signin_btn_text_focus_dark=0x7f020027;
        public static final int common_signin_btn_text_focus_light=0x7f020028;
        public static final int common_signin_btn_text_light=0x7f020029;
        public static final int common_signin_btn_text_normal_dark=0x7f02002a;
        public static final int common_signin_btn_text_normal_light=0x7f02002b;
        public static final int common_signin_btn_text_pressed_dark=0x7f02002c;
        public static final int common_signin_btn_text_pressed_light=0x7f02002d;
        public static final int drawer_shadow=0x7f02002e;
        public static final int ic_drawer=0x7f02002f;
        public static final int ic_plusone_medium_off_client=0x7f020030;
        public static final int ic_plusone_small_off_client=0x7f020031;
        public static final int ic_plusone_standard_off_client=0x7f020032;
        public static final int ic_plusone_tall_off_client=0x7f020033;
        public static final int icon=0x7f020034;
        public static final int open_eye=0x7f020035;
        
    }
    public static final class id{
        public static final int adView=0x7f050008;
        public static final int and=0x7f05000c;
        public static final int arrow=0x7f05000a;
        public static final int copyright=0x7f05000e;
        public static final int drawer=0x7f05000f;
        public static final int drawer_layout=0x7f050006;
        public static final int email_developer=0x7f050011;
        public static final int eye_header=0x7f050009;
        public static final int help=0x7f050012;
        public static final int hybrid=0x7f050004;
        public static final int list_header_title=0x7f050005;
        public static final int main_layout=0x7f050007;
        public static final int menu_settings=0x7f050010;
        public static final int none=0x7f050000;
        public static final int normal=0x7f050001;
        public static final int satellite=0x7f050002;
        public static final int slogan=0x7f05000d;
        public static final int tap=0x7f05000b;
        public static final int terrain=0x7f050003;
    }
    public static final class integer{
        public static final int google_play_services_version=0x7f070000;
    }
    public static final class layout{
        public static final int drawer_list_header=0x7f030000;
        public static final int drawer_list_item=0x7f030001;
        public static final int main=0x7f030002;
        public static final int preferences=0x7f030003;
    }
    public static final class menu{
        public static final int menu=0x7f0a0000;
    }
    public static final class string{
        public static final int additional_features=0x7f060038;
        public static final int and=0x7f06001f;
        public static final int app=0x7f060021;
        public static final int app_name=0x7f06001b;
        public static final int appirate_utils_message_after_appname=0x7f06001d;
        public static final int appirate_utils_message_before_appname=0x7f06001c;
        public static final int auth_client_needs_enabling_title=0x7f060015;
        public static final int auth_client_needs_installation_title=0x7f060016;
        public static final int auth_client_needs_update_title=0x7f060017;
        public static final int auth_client_play_services_err_notification_msg=0x7f060018;
        public static final int auth_client_requested_by_msg=0x7f060019;
        public static final int auth_client_using_bad_version_title=0x7f060014;
        public static final int blank=0x7f060030;
        public static final int brightness=0x7f06003d;
        public static final int brightnessSum=0x7f06003e;
        public static final int buttonBacklight=0x7f060043;
        public static final int buttonBacklightSum=0x7f060044;
        public static final int buy=0x7f06004f;
        public static final int cancel=0x7f060050;
        public static final int color=0x7f06003b;
        public static final int colorSum=0x7f06003c;
        public static final int common_google_play_services_enable_button=0x7f060006;
        public static final int common_google_play_services_enable_text=0x7f060005;
        public static final int common_google_play_services_enable_title=0x7f060004;
        public static final int common_google_play_services_install_button=0x7f060003;
        public static final int common_google_play_services_install_text_phone=0x7f060001;
        public static final int common_google_play_services_install_text_tablet=0x7f060002;
        public static final int common_google_play_services_install_title=0x7f060000;
        public static final int common_google_play_services_invalid_account_text=0x7f06000c;
        public static final int common_google_play_services_invalid_account_title=0x7f06000b;
        public static final int common_google_play_services_network_error_text=0x7f06000a;
        public static final int common_google_play_services_network_error_title=0x7f060009;
        public static final int common_google_play_services_unknown_issue=0x7f06000d;
        public static final int common_google_play_services_unsupported_date_text=0x7f060010;
        public static final int common_google_play_services_unsupported_text=0x7f06000f;
        public static final int common_google_play_services_unsupported_title=0x7f06000e;
        public static final int common_google_play_services_update_button=0x7f060011;
        public static final int common_google_play_services_update_text=0x7f060008;
        public static final int common_google_play_services_update_title=0x7f060007;
        public static final int common_signin_button_text=0x7f060012;
        public static final int common_signin_button_text_long=0x7f060013;
        public static final int confirm=0x7f060051;
        public static final int copyright=0x7f060029;
        public static final int daylight=0x7f06005f;
        public static final int defaultBrightness=0x7f06002f;
        public static final int desc=0x7f060026;
        public static final int disabled=0x7f060057;
        public static final int email_developer=0x7f060024;
        public static final int end=0x7f06004b;
        public static final int endSum=0x7f06004c;
        public static final int exit=0x7f060036;
        public static final int fluorescent=0x7f060061;
        public static final int general_settings=0x7f060037;
        public static final int halogen=0x7f060062;
        public static final int hello=0x7f06001a;
        public static final int help_description=0x7f060027;
        public static final int help_title=0x7f060025;
        public static final int incandescent=0x7f060063;
        public static final int lowest=0x7f06003f;
        public static final int lowestSum=0x7f060040;
        public static final int menu=0x7f060022;
        public static final int menu_settings=0x7f060023;
        public static final int notification=0x7f060039;
        public static final int notificationSum=0x7f06003a;
        public static final int notificationText=0x7f06002a;
        public static final int notificationTextOff=0x7f06002e;
        public static final int notificationTextOn=0x7f06002d;
        public static final int notificationTitleOff=0x7f06002c;
        public static final int notificationTitleOn=0x7f06002b;
        public static final int off=0x7f060035;
        public static final int ok=0x7f060052;
        public static final int on=0x7f060034;
        public static final int preference_change=0x7f060028;
        public static final int scheduler=0x7f060045;
        public static final int schedulerSum=0x7f060046;
        public static final int screen_covered_prompt=0x7f060056;
        public static final int screen_covered_prompt_title=0x7f060055;
        public static final int slogan=0x7f060020;
        public static final int start=0x7f060049;
        public static final int startSum=0x7f06004a;
        public static final int sun=0x7f060047;
        public static final int sunSum=0x7f060048;
        public static final int sunlight=0x7f060060;
        public static final int t120min=0x7f06005d;
        public static final int t15min=0x7f06005a;
        public static final int t1min=0x7f060058;
        public static final int t240min=0x7f06005e;
        public static final int t30min=0x7f06005b;
        public static final int t5min=0x7f060059;
        public static final int t60min=0x7f06005c;
        public static final int tap=0x7f06001e;
        public static final int task_to_perform=0x7f060032;
        public static final int tasker_settings=0x7f060031;
        public static final int thank_you=0x7f060053;
        public static final int thank_you_message=0x7f060054;
        public static final int timeout=0x7f06004d;
        public static final int timeoutSum=0x7f06004e;
        public static final int toggle=0x7f060033;
        public static final int transparentKeys=0x7f060041;
        public static final int transparentKeysSum=0x7f060042;
    }
    public static final class style{
        public static final int AdTheme=0x7f090003;
        public static final int EasyEyesTheme=0x7f090000;
        public static final int MyActionBarStyle=0x7f090004;
        public static final int PreferencesTheme=0x7f090001;
        public static final int SeekBar=0x7f090002;
    }
    public static final class styleable{
        public static final int[] AdsAttrs = {0x7f010000, 0x7f010001, 0x7f010002};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] MapAttrs = { 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010 };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
