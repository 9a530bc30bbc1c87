/*
 * Opens a settings or app screen on the device for a named suggestion and reports through a
 * Promise whether it did. The public handleSuggestion reads the name from JSON, and the private
 * overload maps the name to a case number and then to an intent. A redirect helper launches that
 * intent and returns a Result. Each helper starts from a new Result, so a launch that fails or is
 * skipped leaves answer null and errorCode generalError, while a launch that goes through sets
 * answer true and continueOnDevice. Only the generic-screen helper blocks its thread until a
 * callback from ActivityForResult runs.
 */
package com.dortatix.framework.services.device.execute;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;

import app.bridge.Promise;
import app.logging.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionInternal {

    /**
     * This field is the only state. The overload that maps names hands the same context to a
     * second instance.
     */
    public final Context mContext;

    public SuggestionInternal (Context context) {
        mContext = context;
    }

    /**
     * Returns true only when a non-null intent resolves to some activity with no query flags. The
     * generic, not-generic, dialer and wallpaper helpers check this before starting, so a missing
     * screen leaves the Result at its defaults instead of throwing.
     */
    private boolean isIntentWorks(Intent intent) {
        boolean result = false;

        if (intent != null) {
            PackageManager packageManager = mContext.getPackageManager();
            if (packageManager.resolveActivity(intent, 0) != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the suggestion name from the "value" field of the array's first object. The promise
     * always succeeds because of finally, even after an exception; "result" is then absent from
     * the payload. value and errorCode are the Result's: whether a screen opened.
     */
    public void handleSuggestion(int key, JSONArray paraArray, Promise promise) {
        LogUtil.logDebugAlt("[SuggestionInternal] Executing handleSuggestion");

        // Stays null only if an exception fires before either branch assigns it.
        Result result = null;
        JSONObject parameter  = new JSONObject();
        JSONObject returnValue = new JSONObject();
        try {
            String scr = null;
            // A null array takes the error branch below. An empty array, or a first object without
            // "value", throws and skips straight to the catch, leaving parameter empty.
            if(paraArray != null) {
                scr = paraArray.getJSONObject(0).getString("value");
            }
            // The reply carries the caller's key unchanged.
            returnValue.put("key", key);
            returnValue.put("value", "");

            if (scr != null) {
                returnValue.put("errorCode", 0);
                result = handleSuggestion(scr);
            } else {
                // This 1 is overwritten below by generalError's ordinal, which is also 1, so both
                // paths end with the same number for a missing name.
                returnValue.put("errorCode", 1);
                result = new Result();
                result.setAnswer(false);
                result.setErrorCode(Types.ErrorCode.generalError);
            }

            // The Result's answer and error code are sent as {key, value, errorCode}.
            returnValue.put("value", result.getAnswer()).put("errorCode", result.getErrorCode().ordinal());
            parameter.put("result", returnValue);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SuggestionInternal] Exception (handleSuggestion): " + e);
        } finally {
            promise.succeed(parameter);
        }
    }

    /**
     * A name not listed keeps caseStr at -1 and matches no case below, so the fresh Result with a
     * null answer and generalError is returned.
     */
    private Result handleSuggestion(String scr) {

        Result result = new Result();

        // Only the context is carried over, so calling the helpers on this second instance gives
        // the same outcome as calling them on this one.
        SuggestionInternal suggestionInternal = new SuggestionInternal(mContext);

        String intentAction = "";
        String componentPackageName = "";
        String componentPackageClassName = "";

        // The numbers equal the SuggestionTypes constants of the same name, and the second switch
        // depends on them; both switches must change together.
        int caseStr = -1;
        switch (scr) {
            case "suggestionAboutScreen" :
                caseStr = 0;
                break;
            case "suggestionMobileNetworksScreen" :
                caseStr = 1;
                break;
            case "suggestionLanguageAndInputScreen" :
                caseStr = 2;
                break;
            case "suggestionWifiNetworksScreen" :
                caseStr = 3;
                break;
            case "suggestionPowerSavingModeScreen" :
                caseStr = 4;
                break;
            case "suggestionAccountsSettingsScreen" :
                caseStr = 5;
                break;
            case "suggestionNFCSettingsScreen" :
                caseStr = 6;
                break;
            case "suggestionSoundsAndVibrationScreen" :
                caseStr = 7;
                break;
            case "suggestionWifiSettingsScreen" :
                caseStr = 8;
                break;
            case "suggestionCallsSettingsScreen" :
                caseStr = 9;
                break;
            case "suggestionBackAndRestoreScreen" :
                caseStr = 10;
                break;
            case "suggestionBluetoothSettingsScreen" :
                caseStr = 11;
                break;
            case "suggestionHTCDiagnosticsAppScreen" :
                caseStr = 12;
                break;
            case "suggestionBatteryScreen" :
                caseStr = 13;
                break;
            case "suggestionDeveloperOptionsScreen" :
                caseStr = 14;
                break;
            case "suggestionCameraInfo" :
                caseStr = 15;
                break;
            case "suggestionApplicationManager" :
                caseStr = 16;
                break;
            case "suggestionMemoryInfo" :
                caseStr = 17;
                break;
            case "suggestionDeviceSettings" :
                caseStr = 18;
                break;
            case "suggestionDisplaySettingsScreen" :
                caseStr = 19;
                break;
            case "suggestionWallpaperPicker" :
                caseStr = 20;
                break;
            case "suggestionDialerSprintMenu" :
                caseStr = 21;
                break;
            case "suggestionOpenDefaultBrowser" :
                caseStr = 22;
                break;
            case "suggestionOpenBrowserInfo" :
                caseStr = 23;
                break;
            case "suggestionDataUsageScreen" :
                caseStr = 24;
                break;
            case "suggestionDialerPrlUpdate" :
                caseStr = 25;
                break;
            case "suggestionPowerHTC" :
                caseStr = 26;
                break;
            case "suggestionAirplaneModeScreen" :
                caseStr = 27;
                break;
            case "suggestionInternalStorageScreen" :
                caseStr = 28;
                break;
            case "suggestionExternalStorageScreen" :
                caseStr = 29;
                break;
            case "suggestionSecurityScreen" :
                caseStr = 30;
                break;
            case "suggestionApnScreen" :
                caseStr = 31;
                break;
            case "suggestionAutoRestart" :
                caseStr = 32;
                break;
            case "suggestionDeviceAdminScreen" :
                caseStr = 33;
                break;
        }

        // Each case does one of three things: it passes an action string to the generic helper,
        // passes a package and class to the not-generic helper, or calls a dedicated helper.
        switch (caseStr) {
            case 0 : //suggestionAboutScreen
                intentAction = Settings.ACTION_DEVICE_INFO_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 1 : //suggestionMobileNetworksScreen
                intentAction = "android.settings.DATA_ROAMING_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 2 : //suggestionLanguageAndInputScreen
                intentAction = "android.settings.INPUT_METHOD_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 3 : //suggestionWifiNetworksScreen
                intentAction = android.provider.Settings.ACTION_WIFI_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 4 : //suggestionPowerSavingModeScreen
                intentAction = "android.settings.BATTERY_SAVER_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                // The generic helper leaves the answer null when the action does not resolve or
                // the launch throws before success is recorded. Only then is the explicit settings
                // activity tried as a fallback.
                if (result.getAnswer() == null) {
                    componentPackageName = "com.android.settings";
                    componentPackageClassName = "com.android.settings.Settings$GenericPowerSavingModeActivity";
                    result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                }
                break;
            case 5 : //suggestionAccountsSettingsScreen
                intentAction = android.provider.Settings.ACTION_SYNC_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 6 : //suggestionNFCSettingsScreen
                intentAction = android.provider.Settings.ACTION_NFC_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 7 : //suggestionSoundsAndVibrationScreen
                intentAction = android.provider.Settings.ACTION_SOUND_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 8 : //suggestionWifiSettingsScreen
                intentAction = android.provider.Settings.ACTION_WIRELESS_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 9 : //suggestionCallsSettingsScreen
                componentPackageName = "com.android.phone";
                componentPackageClassName = "com.android.phone.callsettings.CallSettingsActivity";
                result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                break;
            case 10 : //suggestionBackAndRestoreScreen
                intentAction = "android.settings.PRIVACY_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                // This is the same fallback as the power-saving case: the explicit activity is
                // tried only if the action did not open a screen.
                if (result.getAnswer() == null) {
                    componentPackageName = "com.android.settings";
                    componentPackageClassName = "com.android.settings.Settings$PrivacySettingsActivity";
                    result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                }
                break;
            case 11 : //suggestionBluetoothSettingsScreen
                intentAction = android.provider.Settings.ACTION_BLUETOOTH_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 12 : //suggestionHTCDiagnosticsAppScreen
                componentPackageName = "com.htc.guide";
                componentPackageClassName = "com.htc.guide.Diagnostic.DiagnosticActivity";
                result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                break;
            case 13 : //suggestionBatteryScreen
                intentAction = android.content.Intent.ACTION_POWER_USAGE_SUMMARY;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 14 : //suggestionDeveloperOptionsScreen
                intentAction = android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 15 : //suggestionCameraInfo
                result = redirectToCameraInfoScreen();
                break;
            case 16 : //suggestionApplicationManager
                intentAction = android.provider.Settings.ACTION_APPLICATION_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 17 : //suggestionMemoryInfo
                componentPackageName = "com.android.settings";
                componentPackageClassName = "com.android.settings.Settings$MemorySettingsActivity";
                result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                break;
            case 18 : //suggestionDeviceSettings
                intentAction = "android.settings.SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 19 : //suggestionDisplaySettingsScreen
                intentAction = android.provider.Settings.ACTION_DISPLAY_SETTINGS;
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 20 : //suggestionWallpaperPicker
                result = redirectToWallPaperPicker();
                break;
            case 21 : // suggestionDialerSprintMenu
                // prefix is declared in this case and reused in case 25. Switch cases share one
                // scope, so the assignment there is what gives it a value on that path.
                String prefix = "##72786#";
                result = redirectToDialerWithClipboard(prefix);
                break;
            case 22 : // suggestionOpenDefaultBrowser
                result = redirectToDefaultBrowser();
                break;
            case 23 : // suggestionOpenBrowserInfo
                result = redirectToDefaultBrowserInfo();
                break;
            case 24 : // suggestionDataUsageScreen
                componentPackageName = "com.android.settings";
                componentPackageClassName = "com.android.settings.Settings$DataUsageSummaryActivity";
                result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                break;
            case 25 : //suggestionDialerPrlUpdate
                prefix = "##873283#";
                result = redirectToDialerWithClipboard(prefix);
                break;
            case 26 : //suggestionPowerHTC
                componentPackageName = "com.htc.htcpowermanager";
                componentPackageClassName = "com.htc.htcpowermanager.PowerManagerActivity";
                result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                break;
            case 27 : //suggestionAirplaneModeScreen
                intentAction = "android.settings.AIRPLANE_MODE_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 28 : //suggestionInternalStorageScreen
                intentAction = "android.settings.INTERNAL_STORAGE_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 29 : //suggestionExternalStorageScreen
                intentAction = "android.settings.MEMORY_CARD_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 30 : //suggestionSecurityScreen
                intentAction = "android.settings.SECURITY_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 31 : // suggestionApnScreen
                intentAction = "android.settings.APN_SETTINGS";
                result = suggestionInternal.redirectToGenericIntentScreens(intentAction);
                break;
            case 32 : //suggestionAutoRestart
                componentPackageName = "com.android.settings";
                componentPackageClassName = "com.android.settings.Settings$GeneralDeviceSettingsActivity";
                result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                break;
            case 33 : //suggestionDeviceAdminScreen
                componentPackageName = "com.android.settings";
                componentPackageClassName = "com.android.settings.DeviceAdminSettings";
                result = suggestionInternal.redirectToNotGenericIntentScreens(componentPackageName, componentPackageClassName);
                break;
        }

        // Never null: every case assigns a helper's Result, and an unmatched name keeps the fresh
        // one.
        return result;
    }

    //Generic screens opens
    private Result redirectToGenericIntentScreens(String intentAction) {
        // Unlike the other helpers, this one adds MULTIPLE_TASK instead of NEW_TASK and starts the
        // screen through ActivityForResult rather than startActivity.
        Result result = new Result();

        // A new monitor per call, so concurrent calls each wait on their own object.
        final Object lockObject = new Object();

        Intent intent = new Intent(intentAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            if (isIntentWorks(intent)) {

                // Block until the started activity returns a result
                synchronized (lockObject) {
                    // The start happens while this thread holds the lock, and the callback must
                    // take the same lock before it calls notify. A callback that fires on another
                    // thread before wait() is entered therefore blocks until wait releases the
                    // monitor, and its notify is not lost.
                    ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {

                        @Override
                        public void run(int requestCode, Intent data) {
                            synchronized (lockObject) {
                                lockObject.notify();
                            }
                        }
                    });

                    try {
                        // Returns on the callback's notify or on an interrupt, which is only
                        // logged; either way, the method goes on to report the screen as opened.
                        lockObject.wait();
                    } catch (Exception e) {
                        LogUtil.logDebugAlt("[SuggestionInternal] failed to wait on object (redirectToNotGenericIntentScreens): " + e);
                    }
                }

                // Success is recorded only after the wait, so the promise in handleSuggestion is
                // not resolved until the callback has run.
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                LogUtil.logDebugAlt("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            // A throw from the resolve check or the start skips the success lines and returns the
            // defaults.
            LogUtil.logDebugAlt("[SuggestionInternal] Exception starting activity (redirectToGenericIntentScreens): " + e);
        }

        return result;
    }

    //Not generic screens opens
    public Result redirectToNotGenericIntentScreens(String componentPackageName, String componentPackageClassName) {
        // Targets an explicit component with ACTION_MAIN and returns as soon as startActivity
        // does, without waiting for the screen to close.
        Result result = new Result();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(componentPackageName, componentPackageClassName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // A component that is not installed fails to resolve, which leaves the answer null.
            // The power-saving and backup cases have no further fallback after this.
            if (isIntentWorks(intent)) {
                mContext.startActivity(intent);
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                LogUtil.logDebugAlt("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SuggestionInternal] Exception starting activity (redirectToNotGenericIntentScreens): " + e);
        }

        return result;
    }

    private Result redirectToDialerWithClipboard(String prefix) {
        // The dial intent carries no number; the prefix goes only to the clipboard, with a null
        // label.
        Result result = new Result();

        Intent intent = new Intent(Intent.ACTION_DIAL);

        try {
            if (isIntentWorks(intent)) {

                //Copy prefix to clipboard (the pool thread may already have a looper)
                if (Looper.myLooper() == null) Looper.prepare();
                ClipboardManager clipboard = (ClipboardManager)
                        mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, prefix);
                // The clipboard is written before the dialer starts, so it stays changed even if
                // the start then throws and the Result keeps its defaults.
                clipboard.setPrimaryClip(clip);

                mContext.startActivity(intent);

                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                LogUtil.logDebugAlt("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SuggestionInternal] Exception starting activity (redirectToDialerWithClipboard): " + e);
        }

        return result;
    }

    private Result redirectToWallPaperPicker() {
        Result result = new Result();

        // The wallpaper action is resolved on its own, but what gets started is a chooser wrapping
        // it.
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);

        try {
            if (isIntentWorks(intent)) {
                // The first attempt starts the chooser without NEW_TASK.
                mContext.startActivity(Intent.createChooser(intent, "Select Wallpaper"));
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } else {
                LogUtil.logDebugAlt("[startActivity] cant open new intent - intent equals null");
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SuggestionInternal] Exception starting activity (redirectToWallPaperPicker): " + e);
            // This retry runs for any exception in the try, including one from the resolve check,
            // and adds NEW_TASK to the chooser; only the retry's success sets the answer.
            try {
                mContext.startActivity(Intent.createChooser(intent, "Select Wallpaper").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.setAnswer(true);
                result.setErrorCode(Types.ErrorCode.continueOnDevice);
            } catch (Exception f) {
                LogUtil.logDebugAlt("[SuggestionInternal] Exception2 starting activity (redirectToWallPaperPicker): " + e);
            }
        }

        return result;
    }

    public Result redirectToCameraInfoScreen() {
        // Finds the package of whichever app handles image capture and opens that package's
        // details screen in system settings.
        Result result = new Result();

        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ComponentName componentName = intent.resolveActivity(packageManager);

            // When no app handles image capture, no screen is opened and the defaults are
            // returned.
            if (componentName != null) {
                String packageName = componentName.getPackageName();

                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    // Uri.fromParts builds the package-scheme URI that the details screen reads; a
                    // resolved package p gives package:p. The inner catch covers a failed start
                    // and the outer one a failed URI, and both leave the defaults.
                    intent.setData(Uri.fromParts("package", packageName, null));
                    try {
                        mContext.startActivity(intent);
                        result.setAnswer(true);
                        result.setErrorCode(Types.ErrorCode.continueOnDevice);
                    } catch (Exception e) {
                        LogUtil.logDebugAlt("[SuggestionInternal] Exception starting activity (redirectToCameraInfoScreen): " + e);
                    }
                } catch (Exception e) {
                    LogUtil.logDebugAlt("[SuggestionInternal] Exception creating uri (redirectToCameraInfoScreen): " + e);
                }
            }
        }

        return result;
    }

    /**
     * Finds the best match for a web VIEW intent and launches that exact activity as an
     * ACTION_MAIN component through redirectToNotGenericIntentScreens, so the answer and error
     * code come from there.
     */
    public Result redirectToDefaultBrowser() {
        Result result = new Result();

        try {
            // The address is used only to find a web handler; this VIEW intent is never started
            // itself.
            Uri uri = Uri.parse("http://www.google.com");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager pm = mContext.getPackageManager();
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);

            if (resolveInfo != null) {
                // This depends on activityInfo being filled in on the resolved entry; a throw here
                // is caught below and leaves the defaults.
                result = redirectToNotGenericIntentScreens(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            } else {
                LogUtil.logDebugAlt("[SuggestionInternal] No info for default browser");
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SuggestionInternal] Exception starting activity (redirectToDefaultBrowser): " + e);
        }

        return result;
    }

    /**
     * Opens the app details screen for the web handler's package, or the manage-applications list
     * when none resolves or the details screen is missing.
     */
    public Result redirectToDefaultBrowserInfo() {
        Result result = new Result();

        try {
            Uri uri = Uri.parse("http://www.google.com");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager pm = mContext.getPackageManager();
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);

            try {
                if (resolveInfo != null) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // This builds the same package-scheme URI as the camera helper, but by string
                    // concatenation.
                    intent.setData(Uri.parse("package:" +packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else {
                    LogUtil.logDebugAlt("[SuggestionInternal] No info for default browser");
                    intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            // Reached after whichever of the three starts returned, so the answer says that some
            // screen opened, not which one.
            result.setAnswer(true);
            result.setErrorCode(Types.ErrorCode.continueOnDevice);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[SuggestionInternal] Exception starting activity (redirectToDefaultBrowserInfo): " + e);
        }

        return result;
    }
}
