package app.sdk.events;

/**
 * The Class StringIds.
 */
public final class StringIds {

	/** The earphones2_test_instructions. */
	public static final int Earphones2_test_instructions = 0x7f0e0000;

	/** The earphones3_test_header. */
	public static final int Earphones3_test_header = 0x7f0e0001;

	/** The earphones3_test_instructions. */
	public static final int Earphones3_test_instructions = 0x7f0e0002;

	/** The earphones_test_header. */
	public static final int Earphones_test_header = 0x7f0e0003;

	/** The earphones_test_instructions. */
	public static final int Earphones_test_instructions = 0x7f0e0004;

	/** The earphones_test_instructions_disconnect. */
	public static final int Earphones_test_instructions_disconnect = 0x7f0e0005;

	/** The g p s_test_header. */
	public static final int GPS_test_header = 0x7f0e0006;

	/** The g p s_test_instructions. */
	public static final int GPS_test_instructions = 0x7f0e0007;

	/** The take_picture. */
	public static final int Take_picture = 0x7f0e0008;

	/** The voice call_test_ask header. */
	public static final int VoiceCall_test_askHeader = 0x7f0e0009;

	/** The voice call_test_description. */
	public static final int VoiceCall_test_description = 0x7f0e000a;

	/** The voice call_toast1. */
	public static final int VoiceCall_toast1 = 0x7f0e000b;

	/** The voice call_toast1_2. */
	public static final int VoiceCall_toast1_2 = 0x7f0e000c;

	/** The voice call_toast2. */
	public static final int VoiceCall_toast2 = 0x7f0e000d;

	/** The abc_action_bar_home_description. */
	public static final int abc_action_bar_home_description = 0x7f0e000e;

	/** The abc_action_bar_up_description. */
	public static final int abc_action_bar_up_description = 0x7f0e000f;

	/** The abc_action_menu_overflow_description. */
	public static final int abc_action_menu_overflow_description = 0x7f0e0010;

	/** The abc_action_mode_done. */
	public static final int abc_action_mode_done = 0x7f0e0011;

	/** The abc_activity_chooser_view_see_all. */
	public static final int abc_activity_chooser_view_see_all = 0x7f0e0012;

	/** The abc_activitychooserview_choose_application. */
	public static final int abc_activitychooserview_choose_application = 0x7f0e0013;

	/** The abc_capital_off. */
	public static final int abc_capital_off = 0x7f0e0014;

	/** The abc_capital_on. */
	public static final int abc_capital_on = 0x7f0e0015;

	/** The abc_menu_alt_shortcut_label. */
	public static final int abc_menu_alt_shortcut_label = 0x7f0e0016;

	/** The abc_menu_ctrl_shortcut_label. */
	public static final int abc_menu_ctrl_shortcut_label = 0x7f0e0017;

	/** The abc_menu_delete_shortcut_label. */
	public static final int abc_menu_delete_shortcut_label = 0x7f0e0018;

	/** The abc_menu_enter_shortcut_label. */
	public static final int abc_menu_enter_shortcut_label = 0x7f0e0019;

	/** The abc_menu_function_shortcut_label. */
	public static final int abc_menu_function_shortcut_label = 0x7f0e001a;

	/** The abc_menu_meta_shortcut_label. */
	public static final int abc_menu_meta_shortcut_label = 0x7f0e001b;

	/** The abc_menu_shift_shortcut_label. */
	public static final int abc_menu_shift_shortcut_label = 0x7f0e001c;

	/** The abc_menu_space_shortcut_label. */
	public static final int abc_menu_space_shortcut_label = 0x7f0e001d;

	/** The abc_menu_sym_shortcut_label. */
	public static final int abc_menu_sym_shortcut_label = 0x7f0e001e;

	/** The abc_prepend_shortcut_label. */
	public static final int abc_prepend_shortcut_label = 0x7f0e001f;

	/** The abc_search_hint. */
	public static final int abc_search_hint = 0x7f0e0020;

	/** The abc_searchview_description_clear. */
	public static final int abc_searchview_description_clear = 0x7f0e0021;

	/** The abc_searchview_description_query. */
	public static final int abc_searchview_description_query = 0x7f0e0022;

	/** The abc_searchview_description_search. */
	public static final int abc_searchview_description_search = 0x7f0e0023;

	/** The abc_searchview_description_submit. */
	public static final int abc_searchview_description_submit = 0x7f0e0024;

	/** The abc_searchview_description_voice. */
	public static final int abc_searchview_description_voice = 0x7f0e0025;

	/** The abc_shareactionprovider_share_with. */
	public static final int abc_shareactionprovider_share_with = 0x7f0e0026;

	/** The abc_shareactionprovider_share_with_application. */
	public static final int abc_shareactionprovider_share_with_application = 0x7f0e0027;

	/** The abc_toolbar_collapse_description. */
	public static final int abc_toolbar_collapse_description = 0x7f0e0028;

	/** The ac_charger_test2_header. */
	public static final int ac_charger_test2_header = 0x7f0e0029;

	/** The ac_charger_test2_instructions. */
	public static final int ac_charger_test2_instructions = 0x7f0e002a;

	/** The ac_charger_test_header. */
	public static final int ac_charger_test_header = 0x7f0e002b;

	/** The ac_charger_test_instructions. */
	public static final int ac_charger_test_instructions = 0x7f0e002c;

	/** The accelerometer_sensor_toast. */
	public static final int accelerometer_sensor_toast = 0x7f0e002d;

	/** The accelerometer_test_header. */
	public static final int accelerometer_test_header = 0x7f0e002e;

	/** The accelerometer_test_instructions. */
	public static final int accelerometer_test_instructions = 0x7f0e002f;

	/** The accessibility_service_description. */
	public static final int accessibility_service_description = 0x7f0e0030;

	/**
	 * Values in this class rise with the field names in case-sensitive character order, uppercase
	 * first, not with declaration order. Earphones2_test_instructions is 0x7f0e0000, and
	 * abc_action_bar_home_description, the first lowercase name, is 0x7f0e000e. No two constants
	 * share a value. Earphones2_test_instructions and earphones2_test_instructions are separate
	 * fields with separate values, because Java names are case-sensitive.
	 */
	public static final int action_settings = 0x7f0e0031;

	/** The android. */
	public static final int android = 0x7f0e0032;

	/** The app_name. */
	public static final int app_name = 0x7f0e0033;

	/** The app_version. */
	public static final int app_version = 0x7f0e0034;

	/** The baseband_test_header. */
	public static final int baseband_test_header = 0x7f0e0035;

	/** The baseband_test_instructions. */
	public static final int baseband_test_instructions = 0x7f0e0036;

	/** The battery_charging_test. */
	public static final int battery_charging_test = 0x7f0e0037;

	/** The battery_health_test_instructions. */
	public static final int battery_health_test_instructions = 0x7f0e0038;

	/** The battery_health_test_title. */
	public static final int battery_health_test_title = 0x7f0e0039;

	/** The battery_level_header. */
	public static final int battery_level_header = 0x7f0e003a;

	/** The battery_level_instructions. */
	public static final int battery_level_instructions = 0x7f0e003b;

	/** The battery_temperature_header. */
	public static final int battery_temperature_header = 0x7f0e003c;

	/** The battery_temperature_instructions. */
	public static final int battery_temperature_instructions = 0x7f0e003d;

	/** The battery_voltage_header. */
	public static final int battery_voltage_header = 0x7f0e003e;

	/** The battery_voltage_instructions. */
	public static final int battery_voltage_instructions = 0x7f0e003f;

	/** The bluetooth_test_header. */
	public static final int bluetooth_test_header = 0x7f0e0040;

	/** The bluetooth_test_instructions. */
	public static final int bluetooth_test_instructions = 0x7f0e0041;

	/** The callduration. */
	public static final int callDuration = 0x7f0e0042;

	/** The camera flash_tes_ask header. */
	public static final int camera_flash_tes_askHeader = 0x7f0e0043;

	/** The camera flash_tes_description. */
	public static final int camera_flash_tes_description = 0x7f0e0044;

	/** The camera flash_tes_instructions. */
	public static final int camera_flash_tes_instructions = 0x7f0e0045;

	/** The camera flash_test_header. */
	public static final int camera_flash_test_header = 0x7f0e0046;

	/** The camera_front_toast1. */
	public static final int camera_front_toast1 = 0x7f0e0047;

	/** The camera_front_toast2. */
	public static final int camera_front_toast2 = 0x7f0e0048;

	/**
	 * An initialized static final int is a compile-time constant, so classes compiled against it
	 * keep 0x7f0e0049 inlined. After a value here changes, every class that uses it must be
	 * recompiled to see the new value.
	 */
	public static final int camera_front_toast3 = 0x7f0e0049;

	/** The camera_picture_front_test_ask header. */
	public static final int camera_picture_front_test_askHeader = 0x7f0e004a;

	/** The camera_picture_rear_test_ask header. */
	public static final int camera_picture_rear_test_askHeader = 0x7f0e004b;

	/** The camera_picture_test_description. */
	public static final int camera_picture_test_description = 0x7f0e004c;

	/** The camera_picture_test_header. */
	public static final int camera_picture_test_header = 0x7f0e004d;

	/** The camera_picture_test_instructions. */
	public static final int camera_picture_test_instructions = 0x7f0e004e;

	/** The camera_rear_instruction. */
	public static final int camera_rear_instruction = 0x7f0e004f;

	/** The camera_rear_toast1. */
	public static final int camera_rear_toast1 = 0x7f0e0050;

	/** The camera_video_front_test_ask header. */
	public static final int camera_video_front_test_askHeader = 0x7f0e0051;

	/** The camera_video_rear_test_ask header. */
	public static final int camera_video_rear_test_askHeader = 0x7f0e0052;

	/** The camera_video_rear_test_askdescription. */
	public static final int camera_video_rear_test_askdescription = 0x7f0e0053;

	/** The camera_video_rear_toast1_1. */
	public static final int camera_video_rear_toast1_1 = 0x7f0e0054;

	/** The camera_video_rear_toast1_2. */
	public static final int camera_video_rear_toast1_2 = 0x7f0e0055;

	/** The camera_video_rear_toast2. */
	public static final int camera_video_rear_toast2 = 0x7f0e0056;

	/** The common_google_play_services_enable_button. */
	public static final int common_google_play_services_enable_button = 0x7f0e0057;

	/** The common_google_play_services_enable_text. */
	public static final int common_google_play_services_enable_text = 0x7f0e0058;

	/** The common_google_play_services_enable_title. */
	public static final int common_google_play_services_enable_title = 0x7f0e0059;

	/** The common_google_play_services_install_button. */
	public static final int common_google_play_services_install_button = 0x7f0e005a;

	/** The common_google_play_services_install_text. */
	public static final int common_google_play_services_install_text = 0x7f0e005b;

	/** The common_google_play_services_install_title. */
	public static final int common_google_play_services_install_title = 0x7f0e005c;

	/** The common_google_play_services_notification_channel_name. */
	public static final int common_google_play_services_notification_channel_name = 0x7f0e005d;

	/** The common_google_play_services_notification_ticker. */
	public static final int common_google_play_services_notification_ticker = 0x7f0e005e;

	/** The common_google_play_services_unknown_issue. */
	public static final int common_google_play_services_unknown_issue = 0x7f0e005f;

	/** The common_google_play_services_unsupported_text. */
	public static final int common_google_play_services_unsupported_text = 0x7f0e0060;

	/** The common_google_play_services_update_button. */
	public static final int common_google_play_services_update_button = 0x7f0e0061;

	/** The common_google_play_services_update_text. */
	public static final int common_google_play_services_update_text = 0x7f0e0062;

	/** The common_google_play_services_update_title. */
	public static final int common_google_play_services_update_title = 0x7f0e0063;

	/** The common_google_play_services_updating_text. */
	public static final int common_google_play_services_updating_text = 0x7f0e0064;

	/** The common_google_play_services_wear_update_text. */
	public static final int common_google_play_services_wear_update_text = 0x7f0e0065;

	/** The common_open_on_phone. */
	public static final int common_open_on_phone = 0x7f0e0066;

	/** The common_signin_button_text. */
	public static final int common_signin_button_text = 0x7f0e0067;

	/** The common_signin_button_text_long. */
	public static final int common_signin_button_text_long = 0x7f0e0068;

	/** The cpu_test_header. */
	public static final int cpu_test_header = 0x7f0e0069;

	/** The cpu_test_instructions. */
	public static final int cpu_test_instructions = 0x7f0e006a;

	/** The data_network_detection_test_header. */
	public static final int data_network_detection_test_header = 0x7f0e006b;

	/** The data_network_detection_test_instructions. */
	public static final int data_network_detection_test_instructions = 0x7f0e006c;

	/** The dead_pixel_conclustion_msg. */
	public static final int dead_pixel_conclustion_msg = 0x7f0e006d;

	/** The dead_pixel_header. */
	public static final int dead_pixel_header = 0x7f0e006e;

	/** The dead_pixel_instructions. */
	public static final int dead_pixel_instructions = 0x7f0e006f;

	/** The dead_test_ask header. */
	public static final int dead_test_AskHeader = 0x7f0e0070;

	/** The define_zxingandroidembedded. */
	public static final int define_zxingandroidembedded = 0x7f0e0071;

	/** The device_button_question. */
	public static final int device_button_question = 0x7f0e0072;

	/** The flow input passthrough query param. */
	public static final int flowInputPassthroughQueryParam;

	/** The dial pad_icon_backspace. */
	public static final int dialPad_icon_backspace = 0x7f0e0073;

	/** The dialpad_icon_call. */
	public static final int dialpad_icon_call = 0x7f0e0074;

	/** The dimming header. */
	public static final int dimmingHeader = 0x7f0e0075;

	/** The dimming_test_ask header. */
	public static final int dimming_test_askHeader = 0x7f0e0076;

	/** The dimming_test_description. */
	public static final int dimming_test_description = 0x7f0e0077;

	/** The dimming_test_header. */
	public static final int dimming_test_header = 0x7f0e0078;

	/** The dimming_test_instructions. */
	public static final int dimming_test_instructions = 0x7f0e0079;

	/** The discoloration_test_ask header. */
	public static final int discoloration_test_askHeader = 0x7f0e007a;

	/** The discoloration_test_description. */
	public static final int discoloration_test_description = 0x7f0e007b;

	/** The discoloration_test_header. */
	public static final int discoloration_test_header = 0x7f0e007c;

	/** The discoloration_test_instructions. */
	public static final int discoloration_test_instructions = 0x7f0e007d;

	/** The discoloration_test_toast. */
	public static final int discoloration_test_toast = 0x7f0e007e;

	/** The earphones2_test_ask header. */
	public static final int earphones2_test_askHeader = 0x7f0e007f;

	/** The earphones2_test_instructions. */
	public static final int earphones2_test_instructions = 0x7f0e0080;

	/** The earphones_test_description. */
	public static final int earphones_test_description = 0x7f0e0081;

	/** The earpiece_test_ask_instruction. */
	public static final int earpiece_test_ask_instruction = 0x7f0e0082;

	/** The earpiece_test_ask_title. */
	public static final int earpiece_test_ask_title = 0x7f0e0083;

	/** The earpiece_test_header. */
	public static final int earpiece_test_header = 0x7f0e0084;

	/** The earpiece_test_instructions. */
	public static final int earpiece_test_instructions = 0x7f0e0085;

	/**
	 * A compile-time constant like this one can serve as a switch case label.
	 * flowInputPassthroughQueryParam, webViewQuery and webViewUrl cannot, because they are
	 * assigned in the static block.
	 */
	public static final int fail = 0x7f0e0086;

	/** The fcm_fallback_notification_channel_label. */
	public static final int fcm_fallback_notification_channel_label = 0x7f0e0087;

	/** The gestrue_swipe_instructions. */
	public static final int gestrue_swipe_instructions = 0x7f0e008a;

	/** The gesture_swipe_header. */
	public static final int gesture_swipe_header = 0x7f0e008b;

	/** The ghost_screen_test_header. */
	public static final int ghost_screen_test_header = 0x7f0e008c;

	/** The ghost_screen_test_instructions. */
	public static final int ghost_screen_test_instructions = 0x7f0e008d;

	/** The iconhwondevicedisplay. */
	public static final int iconhwondevicedisplay = 0x7f0e00a1;

	/** The gyroscope_test_instructions. */
	public static final int gyroscope_test_instructions = 0x7f0e0091;

	/** The gyroscope_title. */
	public static final int gyroscope_title = 0x7f0e0092;

	/** The gyroscope_toast1. */
	public static final int gyroscope_toast1 = 0x7f0e0093;

	/** The gyroscope_toast2. */
	public static final int gyroscope_toast2 = 0x7f0e0094;

	/** The headset_test. */
	public static final int headset_test = 0x7f0e0095;

	/** The headset_test_ask header. */
	public static final int headset_test_askHeader = 0x7f0e0096;

	/** The headset_test_description. */
	public static final int headset_test_description = 0x7f0e0097;

	/** The headset_test_header. */
	public static final int headset_test_header = 0x7f0e0098;

	/** The headset_test_instructions. */
	public static final int headset_test_instructions = 0x7f0e0099;

	/** The headset_testinstructions1. */
	public static final int headset_testinstructions1 = 0x7f0e009a;

	/** The headset_testinstructions2. */
	public static final int headset_testinstructions2 = 0x7f0e009b;

	/** The headset_testinstructions3. */
	public static final int headset_testinstructions3 = 0x7f0e009c;

	/** The hello_world. */
	public static final int hello_world = 0x7f0e009d;

	/** The humidity_sensor_instructions. */
	public static final int humidity_sensor_instructions = 0x7f0e009e;

	/** The humidity_sensor_sensor_header. */
	public static final int humidity_sensor_sensor_header = 0x7f0e009f;

	/** The humidity_sensor_test_header. */
	public static final int humidity_sensor_test_header = 0x7f0e00a0;

	/** The keypad_back_light_test_ask header. */
	public static final int keypad_back_light_test_askHeader = 0x7f0e00a2;

	/** The keypad_back_light_test_description. */
	public static final int keypad_back_light_test_description = 0x7f0e00a3;

	/** The keypad_back_light_test_header. */
	public static final int keypad_back_light_test_header = 0x7f0e00a4;

	/** The keypad_back_light_test_instructions. */
	public static final int keypad_back_light_test_instructions = 0x7f0e00a5;

	/** The keypad_physical_test_ask header. */
	public static final int keypad_physical_test_askHeader = 0x7f0e00a6;

	/** The keypad_physical_test_description. */
	public static final int keypad_physical_test_description = 0x7f0e00a7;

	/** The keypad_physical_test_header. */
	public static final int keypad_physical_test_header = 0x7f0e00a8;

	/** The keypad_physical_test_instructions. */
	public static final int keypad_physical_test_instructions = 0x7f0e00a9;

	/** The library_zxingandroidembedded_author. */
	public static final int library_zxingandroidembedded_author = 0x7f0e00aa;

	/** The library_zxingandroidembedded_author website. */
	public static final int library_zxingandroidembedded_authorWebsite = 0x7f0e00ab;

	/** The library_zxingandroidembedded_is open source. */
	public static final int library_zxingandroidembedded_isOpenSource = 0x7f0e00ac;

	/** The library_zxingandroidembedded_library description. */
	public static final int library_zxingandroidembedded_libraryDescription = 0x7f0e00ad;

	/** The library_zxingandroidembedded_library name. */
	public static final int library_zxingandroidembedded_libraryName = 0x7f0e00ae;

	/** The library_zxingandroidembedded_library version. */
	public static final int library_zxingandroidembedded_libraryVersion = 0x7f0e00af;

	/** The library_zxingandroidembedded_library website. */
	public static final int library_zxingandroidembedded_libraryWebsite = 0x7f0e00b0;

	/** The library_zxingandroidembedded_license id. */
	public static final int library_zxingandroidembedded_licenseId = 0x7f0e00b1;

	/** The library_zxingandroidembedded_repository link. */
	public static final int library_zxingandroidembedded_repositoryLink = 0x7f0e00b2;

	/** The light_sensor_test_ask header. */
	public static final int light_sensor_test_askHeader = 0x7f0e00b3;

	/** The light_sensor_test_description. */
	public static final int light_sensor_test_description = 0x7f0e00b4;

	/** The light_sensor_test_header. */
	public static final int light_sensor_test_header = 0x7f0e00b5;

	/** The light_sensor_test_instructions. */
	public static final int light_sensor_test_instructions = 0x7f0e00b6;

	/** The light_sensor_test_progress_bar_text. */
	public static final int light_sensor_test_progress_bar_text = 0x7f0e00b7;

	/** The loud_speaker_test_ask header. */
	public static final int loud_speaker_test_askHeader = 0x7f0e00b8;

	/** The loud_speaker_test_description. */
	public static final int loud_speaker_test_description = 0x7f0e00b9;

	/** The loud_speaker_test_header. */
	public static final int loud_speaker_test_header = 0x7f0e00ba;

	/** The loud_speaker_test_instructions. */
	public static final int loud_speaker_test_instructions = 0x7f0e00bb;

	/** The microphone2_test_ask header. */
	public static final int microphone2_test_askHeader = 0x7f0e00bc;

	/** The microphone2_test_instructions. */
	public static final int microphone2_test_instructions = 0x7f0e00bd;

	/** The microphone_test_ask header. */
	public static final int microphone_test_askHeader = 0x7f0e00be;

	/** The microphone_test_description. */
	public static final int microphone_test_description = 0x7f0e00bf;

	/** The microphone_test_header. */
	public static final int microphone_test_header = 0x7f0e00c0;

	/** The microphone_test_header2. */
	public static final int microphone_test_header2 = 0x7f0e00c1;

	/** The microphone_test_instructions. */
	public static final int microphone_test_instructions = 0x7f0e00c2;

	/** The multi_touch_header. */
	public static final int multi_touch_header = 0x7f0e00c3;

	/** The multi_touch_instructions. */
	public static final int multi_touch_instructions = 0x7f0e00c4;

	/** The nfc_alert_message. */
	public static final int nfc_alert_message = 0x7f0e00c5;

	/** The nfc_alert_title. */
	public static final int nfc_alert_title = 0x7f0e00c6;

	/** The nfc_interactive_test_instructions. */
	public static final int nfc_interactive_test_instructions = 0x7f0e00c7;

	/** The nfc_test_header. */
	public static final int nfc_test_header = 0x7f0e00c8;

	/** The nfc_test_instructions. */
	public static final int nfc_test_instructions = 0x7f0e00c9;

	/** The pressure_sensor_header. */
	public static final int pressure_sensor_header = 0x7f0e00ca;

	/** The pressure_sensor_instructions. */
	public static final int pressure_sensor_instructions = 0x7f0e00cb;

	/** The pressure_sensor_sensor_header. */
	public static final int pressure_sensor_sensor_header = 0x7f0e00cc;

	/** The preview_screen_abort. */
	public static final int preview_screen_abort = 0x7f0e00cd;

	/** The preview_screen_fail. */
	public static final int preview_screen_fail = 0x7f0e00ce;

	/** The preview_screen_skip. */
	public static final int preview_screen_skip = 0x7f0e00cf;

	/** The preview_screen_start. */
	public static final int preview_screen_start = 0x7f0e00d0;

	/**
	 * The next constant declared, proximity_alert_message, is 0x7f0e00d3, so no name in this class
	 * holds 0x7f0e00d2.
	 */
	public static final int preview_screen_start_text = 0x7f0e00d1;

	/** The proximity_alert_message. */
	public static final int proximity_alert_message = 0x7f0e00d3;

	/** The proximity_sensor_test_ask header. */
	public static final int proximity_sensor_test_askHeader = 0x7f0e00d4;

	/** The proximity_sensor_test_description. */
	public static final int proximity_sensor_test_description = 0x7f0e00d5;

	/** The proximity_sensor_test_header. */
	public static final int proximity_sensor_test_header = 0x7f0e00d6;

	/** The proximity_sensor_test_instructions. */
	public static final int proximity_sensor_test_instructions = 0x7f0e00d7;

	/** The proximity_sensor_test_samsung_10_instructions. */
	public static final int proximity_sensor_test_samsung_10_instructions = 0x7f0e00d8;

	/** The proximity_sensor_test_vertical_instructions. */
	public static final int proximity_sensor_test_vertical_instructions = 0x7f0e00d9;

	/** The proximity_test_alert_header. */
	public static final int proximity_test_alert_header = 0x7f0e00da;

	/** The screen_abort. */
	public static final int screen_abort = 0x7f0e00db;

	/** The screen_skip. */
	public static final int screen_skip = 0x7f0e00dc;

	/** The search_menu_title. */
	public static final int search_menu_title = 0x7f0e00dd;

	/** The signal_sterngth_header. */
	public static final int signal_sterngth_header = 0x7f0e00de;

	/** The signal_sterngth_instructions. */
	public static final int signal_sterngth_instructions = 0x7f0e00df;

	/** The signal_strength_header. */
	public static final int signal_strength_header = 0x7f0e00e0;

	/** The signal_strength_instructions. */
	public static final int signal_strength_instructions = 0x7f0e00e1;

	/** The sms_revert_default_button. */
	public static final int sms_revert_default_button = 0x7f0e00e2;

	/** The sms_revert_default_content. */
	public static final int sms_revert_default_content = 0x7f0e00e3;

	/** The sms_revert_default_header. */
	public static final int sms_revert_default_header = 0x7f0e00e4;

	/** The speech_recognition_no_matching_result. */
	public static final int speech_recognition_no_matching_result = 0x7f0e00e5;

	/** The speech_recognition_test_title. */
	public static final int speech_recognition_test_title = 0x7f0e00e6;

	/** The speech_recognition_user_instructions. */
	public static final int speech_recognition_user_instructions = 0x7f0e00e7;

	/** The status_bar_notification_info_overflow. */
	public static final int status_bar_notification_info_overflow = 0x7f0e00e8;

	/**
	 * This follows status_bar_notification_info_overflow at 0x7f0e00e8, as the name order
	 * predicts: "status" sorts before "success" because 't' precedes 'u'.
	 */
	public static final int success = 0x7f0e00e9;

	/** The title_activity_accharging_test2. */
	public static final int title_activity_accharging_test2 = 0x7f0e00ea;

	/** The title_activity_app_referrer_extractor. */
	public static final int title_activity_app_referrer_extractor = 0x7f0e00eb;

	/** The title_activity_battery_level_test. */
	public static final int title_activity_battery_level_test = 0x7f0e00ed;

	/** The title_activity_battery_temperture_test. */
	public static final int title_activity_battery_temperture_test = 0x7f0e00ee;

	/** The title_activity_battery_usb_charging. */
	public static final int title_activity_battery_usb_charging = 0x7f0e00ef;

	/** The title_activity_battery_voltage_test. */
	public static final int title_activity_battery_voltage_test = 0x7f0e00f0;

	/** The title_activity_camera_video_test. */
	public static final int title_activity_camera_video_test = 0x7f0e00f1;

	/** The title_activity_connection_speed_qualification. */
	public static final int title_activity_connection_speed_qualification = 0x7f0e00f2;

	/** The title_activity_discoloration. */
	public static final int title_activity_discoloration = 0x7f0e00f4;

	/** The title_activity_earphones. */
	public static final int title_activity_earphones = 0x7f0e00f5;

	/** The title_activity_earphones2. */
	public static final int title_activity_earphones2 = 0x7f0e00f6;

	/** The title_activity_earphones3. */
	public static final int title_activity_earphones3 = 0x7f0e00f7;

	/** The title_activity_earpiece. */
	public static final int title_activity_earpiece = 0x7f0e00f8;

	/** The title_activity_gps__status. */
	public static final int title_activity_gps__status = 0x7f0e00fa;

	/** The title_activity_gyroscope__sensor. */
	public static final int title_activity_gyroscope__sensor = 0x7f0e00fb;

	/** The title_activity_humidity_sensor_test. */
	public static final int title_activity_humidity_sensor_test = 0x7f0e00fc;

	/** The title_activity_installed_application. */
	public static final int title_activity_installed_application = 0x7f0e00fd;

	/** The title_activity_mce_diagnostics_test_library. */
	public static final int title_activity_mce_diagnostics_test_library = 0x7f0e00fe;

	/** The title_activity_mic2. */
	public static final int title_activity_mic2 = 0x7f0e00ff;

	/** The title_activity_multi_touch. */
	public static final int title_activity_multi_touch = 0x7f0e0100;

	/** The title_activity_nfcstatus. */
	public static final int title_activity_nfcstatus = 0x7f0e0101;

	/** The title_activity_pressure_test. */
	public static final int title_activity_pressure_test = 0x7f0e0102;

	/** The title_activity_sensos_accelerometer_interactive. */
	public static final int title_activity_sensos_accelerometer_interactive = 0x7f0e0103;

	/** The title_activity_signal_strength. */
	public static final int title_activity_signal_strength = 0x7f0e0104;

	/** The title_activity_smsset_default. */
	public static final int title_activity_smsset_default = 0x7f0e0105;

	/**
	 * Declared out of value order. Its value fills the slot between title_activity_earpiece
	 * (0x7f0e00f8) and title_activity_gps__status (0x7f0e00fa), because "ghost" sorts between
	 * those names. Moving the declaration changes nothing; changing the value does.
	 */
	public static final int title_activity_ghost_screen_test_activity = 0x7f0e00f9;

	/**
	 * Declared out of value order. 0x7f0e0109 sits between title_activity_up_time_qualification
	 * (0x7f0e0108) and title_activity_wifi_detection_test (0x7f0e010a), as "voice" sorts between
	 * "up" and "wifi".
	 */
	public static final int title_activity_voice_call = 0x7f0e0109;

	/** The title_activity_test_launcher_activity. */
	public static final int title_activity_test_launcher_activity = 0x7f0e0106;

	/** The title_activity_touch_accuracy. */
	public static final int title_activity_touch_accuracy = 0x7f0e0107;

	/** The title_activity_wifi_detection_test. */
	public static final int title_activity_wifi_detection_test = 0x7f0e010a;

	/** The touch_accuracy_header. */
	public static final int touch_accuracy_header = 0x7f0e010b;

	/** The touch_accuracy_toast. */
	public static final int touch_accuracy_toast = 0x7f0e010c;

	/** The touch_acuracy_instructions. */
	public static final int touch_acuracy_instructions = 0x7f0e010d;

	/** The touch_id_alert_header. */
	public static final int touch_id_alert_header = 0x7f0e010e;

	/** The touch_id_alert_message. */
	public static final int touch_id_alert_message = 0x7f0e010f;

	/** The touch_id_header. */
	public static final int touch_id_header = 0x7f0e0110;

	/** The touch_id_toast_message. */
	public static final int touch_id_toast_message = 0x7f0e0111;

	/** The touch_id_toast_message2. */
	public static final int touch_id_toast_message2 = 0x7f0e0112;

	/** The touch_screen_activity_header. */
	public static final int touch_screen_activity_header = 0x7f0e0113;

	/** The touch_screen_header. */
	public static final int touch_screen_header = 0x7f0e0114;

	/** The touch_screen_instructions. */
	public static final int touch_screen_instructions = 0x7f0e0115;

	/** The up_time_header. */
	public static final int up_time_header = 0x7f0e0116;

	/** The up_time_instructions. */
	public static final int up_time_instructions = 0x7f0e0117;

	/** The usb_charger_test_header. */
	public static final int usb_charger_test_header = 0x7f0e0118;

	/** The usb_charger_test_instructions. */
	public static final int usb_charger_test_instructions = 0x7f0e0119;

	/** The user_installed_apps_header. */
	public static final int user_installed_apps_header = 0x7f0e011a;

	/** The user_installed_apps_instructions. */
	public static final int user_installed_apps_instructions = 0x7f0e011b;

	/** The title_activity_up_time_qualification. */
	public static final int title_activity_up_time_qualification = 0x7f0e0108;

	/** The vibration_test_ask header. */
	public static final int vibration_test_askHeader = 0x7f0e011c;

	/** The vibration_test_description. */
	public static final int vibration_test_description = 0x7f0e011d;

	/** The vibration_test_header. */
	public static final int vibration_test_header = 0x7f0e011e;

	/** The vibration_test_instructions. */
	public static final int vibration_test_instructions = 0x7f0e011f;

	/**
	 * Declared out of value order. 0x7f0e00f3 sits between
	 * title_activity_connection_speed_qualification (0x7f0e00f2) and title_activity_discoloration
	 * (0x7f0e00f4).
	 */
	public static final int title_activity_data_connectivity_test = 0x7f0e00f3;

	/**
	 * This comes right after webViewUrl (0x7f0e0121, set in the static block), because
	 * "webViewUrl" sorts before "wifi".
	 */
	public static final int wifi_network_detection_test_header = 0x7f0e0122;

	/**
	 * One above the header, since "header" sorts before "instructions".
	 */
	public static final int wifi_network_detection_test_instructions = 0x7f0e0123;

	/**
	 * The wireless_charging_ values follow their suffixes in alphabetical order, from disconnect
	 * at 0x7f0e0124 through toast at 0x7f0e0129, not the order the fields are declared in.
	 * Reordering these declarations is harmless; editing a value is not.
	 */
	public static final int wireless_charging_toast = 0x7f0e0129;

    /**
     * The webview query.
     */
    public static final int webViewQuery;

    /**
     * The webview url.
     */
    public static final int webViewUrl;

	/**
	 * Second in the wireless_charging_ group by name, after disconnect.
	 */
	public static final int wireless_charging_instructions = 0x7f0e0125;

	/**
	 * Fifth by name, since "title" sorts after "skip" and before "toast".
	 */
	public static final int wireless_charging_title = 0x7f0e0128;

	/**
	 * "skip" sorts after "reconnect", hence 0x7f0e0127.
	 */
	public static final int wireless_charging_skip = 0x7f0e0127;

	/**
	 * Lowest of the group because "disconnect" sorts first. It directly follows
	 * wifi_network_detection_test_instructions at 0x7f0e0123.
	 */
	public static final int wireless_charging_disconnect = 0x7f0e0124;

	/**
	 * "reconnect" sorts after "instructions" and before "skip", hence 0x7f0e0126.
	 */
	public static final int wireless_charging_reconnect = 0x7f0e0126;

	/** The title_activity_baseband__qualification. */
	public static final int title_activity_baseband__qualification = 0x7f0e00ec;

	/** The zoom_header. */
	public static final int zoom_header = 0x7f0e012a;

	/** The zoom_test_instructions. */
	public static final int zoom_test_instructions = 0x7f0e012b;

	/** The zxing_app_name. */
	public static final int zxing_app_name = 0x7f0e012c;

	/** The zxing_button_ok. */
	public static final int zxing_button_ok = 0x7f0e012d;

	/** The zxing_msg_camera_framework_bug. */
	public static final int zxing_msg_camera_framework_bug = 0x7f0e012e;

	/** The zxing_msg_default_status. */
	public static final int zxing_msg_default_status = 0x7f0e012f;

	static {
		// These three blank finals must each be assigned exactly once here, or the class does not
		// compile. Because they are set in an initializer rather than at declaration, they are not
		// compile-time constants, so callers read them at run time instead of inlining them.
		flowInputPassthroughQueryParam = 0x7f0e0088;
		// 0x7f0e0120 sits between vibration_test_instructions (0x7f0e011f) and webViewUrl,
		// matching name order.
		webViewQuery = 0x7f0e0120;
		// 0x7f0e0121, one below wifi_network_detection_test_header.
		webViewUrl = 0x7f0e0121;
	}
}
