/*
 * Holds the request codes, intent action names and status bar style values used by the display
 * service. The request codes are chained, with each one adding an offset to the previous code,
 * starting from zero.
 */
package com.dortatix.framework.services.display;

public class IPC
{
    public static class request
    {
        public static final Integer RESET_LIVE_WALLPAPER = 0;
        /**
         * Each code is defined from its predecessor, so inserting or removing a constant shifts
         * every code after it.
         */
        public static final Integer IS_LIVE_WALLPAPER_EXISTS = RESET_LIVE_WALLPAPER + 1;
        public static final Integer SET_TOUCH_FEEDBACK_STATE = IS_LIVE_WALLPAPER_EXISTS + 1;
        public static final Integer IS_TOUCH_FEEDBACK_ENABLED = SET_TOUCH_FEEDBACK_STATE + 1;
        public static final Integer SET_AUTO_BRIGHTNESS_STATE = IS_TOUCH_FEEDBACK_ENABLED + 1;
        public static final Integer GET_AUTO_BRIGHTNESS_STATE = SET_AUTO_BRIGHTNESS_STATE + 1;
        public static final Integer SET_SCREEN_TIMEOUT = GET_AUTO_BRIGHTNESS_STATE + 1;
        public static final Integer GET_SCREEN_TIMEOUT = SET_SCREEN_TIMEOUT + 1;
        public static final Integer SET_BRIGHTNESS_LEVEL = GET_SCREEN_TIMEOUT + 1;
        public static final Integer GET_BRIGHTNESS_LEVEL = SET_BRIGHTNESS_LEVEL + 1;
        public static final Integer GET_DISPLAY_CUTOUT_HEIGHT = GET_BRIGHTNESS_LEVEL + 1;
        public static final Integer LISTEN_TO_TOUCH_FEEDBACK_STATE = GET_DISPLAY_CUTOUT_HEIGHT + 1;
        public static final Integer LISTEN_TO_AUTO_BRIGHTNESS_STATE = LISTEN_TO_TOUCH_FEEDBACK_STATE + 1;
        public static final Integer LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE = LISTEN_TO_AUTO_BRIGHTNESS_STATE + 1;
        public static final Integer LISTEN_TO_SCREEN_TIMEOUT_CHANGE = LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE + 1;
        public static final Integer LISTEN_TO_WALLPAPER_CHANGE = LISTEN_TO_SCREEN_TIMEOUT_CHANGE + 1;
        /**
         * The offset here is 4 rather than 1: LISTEN_TO_WALLPAPER_CHANGE is 15, so this code is
         * 19, and 16 to 18 are not assigned to any constant here.
         */
        public static final Integer REGISTER_FULLSCREEN_BACKGROUND_HANDLER = LISTEN_TO_WALLPAPER_CHANGE + 4;
        public static final Integer CHANGE_FULLSCREEN_BACKGROUND_STATE = REGISTER_FULLSCREEN_BACKGROUND_HANDLER + 1;
        /**
         * The offset here is 2, so this code is 22 and 21 is left unassigned; the chain ends with
         * SET_STATUS_BAR_STYLE at 25.
         */
        public static final Integer LISTEN_TO_APP_ACTIVITY = CHANGE_FULLSCREEN_BACKGROUND_STATE + 2;
        public static final Integer KEEP_SCREEN_ON = LISTEN_TO_APP_ACTIVITY + 1;
        public static final Integer SET_STATUS_BAR_BACKGROUND_COLOR = KEEP_SCREEN_ON + 1;
        public static final Integer SET_STATUS_BAR_STYLE = SET_STATUS_BAR_BACKGROUND_COLOR + 1;
    }

    public static class DisplayIntentAction
    {
        public static final String onResumeAction = "com.dortatix.action.onResume";
        public static final String onPauseAction = "com.dortatix.action.onPause";
        public static final String onDestroyAction = "com.dortatix.action.onDestroy";
    }

    /**
     * Each style carries its lowercase raw string, which getRawValue returns and fromRawValue maps
     * back.
     */
    public enum StatusBarStyle {
        DARK("dark"), LIGHT("light");

        public String value;

        StatusBarStyle(String value) {
            this.value = value;
        }

        /**
         * Matches exactly and case-sensitively on "dark" or "light"; any other string, such as
         * "Dark", returns null, and a null argument throws NullPointerException from the string
         * switch.
         */
        public static StatusBarStyle fromRawValue (String value) {
            switch (value) {
                case "dark": return DARK;
                case "light" : return LIGHT;
            }

            return null;
        }

        public String getRawValue() {
            return value;
        }
    }
}
