/*
 * Defines the codes shared by the device services: an enum of error codes and four holders of int
 * constants. SuggestionInternal sends an ErrorCode's ordinal to its caller as the errorCode
 * number, so success is 0, generalError 1, notSupported 2, continueOnDevice 3 and
 * missingPermissions 4. The suggestion constants run from 0 to 33 and match, one for one, the case
 * numbers that SuggestionInternal assigns by hand to the suggestion names.
 */
package com.dortatix.framework.services.device;

public class Types {

    //error code
    public enum ErrorCode {
        /**
         * Declaration order is part of the reply format, because ordinal() is what goes out as the
         * number; inserting or reordering a value shifts every code after it.
         */
        success,
        generalError,
        notSupported,
        continueOnDevice,
        missingPermissions
    }

    /**
     * The keys, codes and suggestions that DeviceCapabilities.GetCapabilities reports on (it reads
     * the field names by reflection). Values are the info keys, setting keys and execute codes the
     * dispatchers in Device use, and the suggestion indexes of SuggestionInternal.
     */
    public static class InfoTypes {
        /**
         * The values are sparse (9, 10, 16, 19, 31), so they cannot be treated as a contiguous
         * index range.
         */
        public static final int batteryUsageSinceCharge = 9;
        public static final int batteryAverageLifeMsec = 10;
        public static final int storageAppsUsage = 16;
        public static final int connectivityDataAppsUsage = 19;
        public static final int generalUnknownApps = 31;
    }

    /**
     * The holders are separate number spaces: 6 is connectivityAirplaneModeEnabled here and also
     * storageUninstallPackage in ExecuteTypes, so a number means something only together with its
     * holder.
     */
    public static class SettingTypes {
        public static final int connectivityGPSEnabled = 4;
        public static final int connectivityAirplaneModeEnabled = 6;
        public static final int connectivityDataRoamingEnabled = 7;
        public static final int connectivityNFCEnabled = 8;
    }

    /**
     * These codes span 6 to 8, and 8 is also connectivityNFCEnabled in SettingTypes.
     */
    public static class ExecuteTypes {
        public static final int storageUninstallPackage = 6;
        public static final int systemCloseProcess = 7;
        public static final int systemOTAUpdate = 8;
    }

    /**
     * The indexes run 0 to 33 with no gaps, and each equals the number SuggestionInternal's name
     * switch assigns to the string of the same name; for example, suggestionCameraInfo is 15 in
     * both places.
     */
    public static class SuggestionTypes {
        /**
         * Adding a suggestion means adding a constant here plus a matching case in both switches
         * of SuggestionInternal, since that class uses literal numbers rather than these
         * constants.
         */
        public static final int suggestionAboutScreen = 0;
        public static final int suggestionMobileNetworksScreen = 1;
        public static final int suggestionLanguageAndInputScreen = 2;
        public static final int suggestionWifiNetworksScreen = 3;
        public static final int suggestionPowerSavingModeScreen = 4;
        public static final int suggestionAccountsSettingsScreen = 5;
        public static final int suggestionNFCSettingsScreen = 6;
        public static final int suggestionSoundsAndVibrationScreen = 7;
        public static final int suggestionWifiSettingsScreen = 8;
        public static final int suggestionCallsSettingsScreen = 9;
        public static final int suggestionBackAndRestoreScreen = 10;
        public static final int suggestionBluetoothSettingsScreen = 11;
        public static final int suggestionHTCDiagnosticsAppScreen = 12;
        public static final int suggestionBatteryScreen = 13;
        public static final int suggestionDeveloperOptionsScreen = 14;
        public static final int suggestionCameraInfo = 15;
        public static final int suggestionApplicationManager = 16;
        public static final int suggestionMemoryInfo = 17;
        public static final int suggestionDeviceSettings = 18;
        public static final int suggestionDisplaySettingsScreen = 19;
        public static final int suggestionWallpaperPicker = 20;
        public static final int suggestionDialerSprintMenu = 21;
        public static final int suggestionOpenDefaultBrowser = 22;
        public static final int suggestionOpenBrowserInfo = 23;
        public static final int suggestionDataUsageScreen = 24;
        public static final int suggestionDialerPrlUpdate = 25;
        public static final int suggestionPowerHTC = 26;
        public static final int suggestionAirplaneModeScreen = 27;
        public static final int suggestionInternalStorageScreen = 28;
        public static final int suggestionExternalStorageScreen = 29;
        public static final int suggestionSecurityScreen = 30;
        public static final int suggestionApnScreen = 31;
        public static final int suggestionAutoRestart = 32;
        public static final int suggestionDeviceAdminScreen = 33;
    }
}
