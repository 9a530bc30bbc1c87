/*
 * Runs a fingerprint-sensor diagnostic as an activity. onCreate checks support, and the base class
 * then calls internalOnTestStart with a JSON test description, which loads the texts, the cancel
 * button and an optional per-model settings route. If no fingerprint is enrolled, the test first
 * shows a dialog that opens a settings screen, and onActivityResult resumes the test when the user
 * comes back. Otherwise it starts FingerprintHandler listening and schedules a timeout.
 * internalTestDone, internalOnTestCancel and internalOnTestSkip each call cleanup before reporting
 * to mDiagnosticsProxy and finishing. The userWasInSettings flag links the support check, the
 * start step and the settings return.
 */
package com.dortatix.diagnostics.Sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchIDTest extends TestLibraryActivity implements DiagnosticsInterface {

    // Test State
    public boolean isDeviceNotSupported = false;
    /**
     * Request code passed to every startActivityForResult that opens a settings screen;
     * onActivityResult ignores results carrying any other code.
     */
    public static final int REQUEST_CODE_FOR_SETUP_FINGERPRINT = 5555;

    // When listening for a fingerprint
    public boolean isListening = false;
    /**
     * Kept so cleanup can dismiss the setup dialog when the test ends by any route.
     */
    public AlertDialog alert;
    /**
     * Created by enableFingerPrintListener; cleanup touches it only when isListening is set, which
     * happens after creation.
     */
    public FingerprintHandler mFingerprintHandler;
    /**
     * Static, so it is shared by every instance of this activity; assigned in
     * checkFingerPrintSupport only after the API-level and permission checks pass, and read again
     * in onActivityResult.
     */
    public static FingerprintManager mFingerprintManager;

    // Was on Settings and the user returned
    public boolean userWasInSettings = false;
    // user canceled from alert
    public boolean isCanceledByUser = false;

    // Json - Testing parameters
    public boolean addCancelButton = false;
    /**
     * Timeout in seconds, read from the "timeout" key or defaulted to 10; the same value is used
     * at test start and after the settings return.
     */
    public int intParamFromJsonToTimeout = 0;
    /**
     * Static; a new executor is created in internalOnTestStart and shut down and nulled by
     * cleanup, so onActivityResult depends on internalOnTestStart having run first.
     */
    public static ScheduledExecutorService testTimer;

    // Texts
    public TextView mTextStatus;
    public TextView header;

    // Dialog and toast texts
    public String alertTitle = "";
    public String alertMessage = "";
    public String toastMessage_01 = "";
    public String toastMessage_02 = "";
    /**
     * Delayed reminder toast posted when a settings screen is opened; kept so cleanup can remove
     * it before it fires after the test has ended.
     */
    public Runnable toastRunnable;
    public Handler toastHandler;

    // Special Devices - Special path
    public boolean mIsSpecialDevice = false;
    /**
     * Optional "specialDevices" array; getTextsFromJson fills the fields below from the first
     * entry whose model matches this device.
     */
    public JSONArray mSpecialDevices;
    public String mSpecialDeviceModel = "";
    /**
     * Either a "package/class" pair or an intent action string, depending on
     * mIsAndroidSystemIntent.
     */
    public String mSpecialDeviceActivityPath = "";

    public JSONObject mSpecialDeviceActivity = new JSONObject();
    public boolean mIsAndroidSystemIntent = false;

    /**
     * Fires on testTimer after the configured seconds and reports FAIL with the timeout reason,
     * unless cleanup has already shut the executor down.
     */
    public Runnable testTimeout = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Report timeout failure
            internalTestDone(false, true);
        }
    };


    /**
     * Builds and shows the setup prompt used when no fingerprint is enrolled; the message is
     * alertMessage and toastMessage_02 on two lines.
     */
    private void alertDialog() {

        String positiveText = "Setup FingerPrint";
        String cancelText = "Cancel";

        AlertDialog.Builder builder = null;

        // API 26 and later use an AppCompat day-night alert theme; older versions use the
        // traditional theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Android OREO
            builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        } else {

            builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
        }

        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage + "\n" + toastMessage_02);

        // Picks the screen to open in this order: the special device's component path, the special
        // device's action string, the enroll action for the matched brand on API 30+, else
        // top-level settings for that brand or security settings for all others.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent;
                    if (mIsSpecialDevice) {
                        if (!mIsAndroidSystemIntent) {
                            // If the component path cannot be started, the flag is cleared and
                            // onClick runs again, so the second pass takes one of the non-special
                            // branches; clearing the flag first is what stops the recursion.
                            if (!startActivityWithGenericPath(mSpecialDeviceActivityPath)) {
                                mIsSpecialDevice = false;
                                // try again
                                onClick(dialog, which);
                                return;
                            }
                        } else {
                            // With isAndroidSystemIntent set, the JSON path is used as an intent
                            // action string, not as a component.
                            intent = new Intent(mSpecialDeviceActivityPath);
                            startActivityForResult(intent, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
                        }
                    } else if (isProblematicDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent = new Intent("android.settings.FINGERPRINT_ENROLL");
                        startActivityForResult(intent, REQUEST_CODE_FOR_SETUP_FINGERPRINT);

                    } else {
                        intent = new Intent(((isProblematicDevice()) ? "android.settings.SETTINGS" : "android.settings.SECURITY_SETTINGS"));
                        startActivityForResult(intent, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
                    }

                    // Fifteen seconds after the screen opens, toastMessage_02 is shown as a long
                    // toast on the main thread as a reminder while the user is in settings.
                    toastRunnable = new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), toastMessage_02, Toast.LENGTH_LONG).show();
                        }
                    };

                    toastHandler = new Handler(Looper.getMainLooper());
                    toastHandler.postDelayed(toastRunnable, 15000); //message

                } catch (Exception e) {
                    dialog.dismiss();
                    LogUtil.logError("[TouchIDTest] (alertDialog) Exception_1: " + e);
                    internalTestDone(false, false);
                }
            }
        });

        // The Cancel button appears only when addCancelButton is true; getTextsFromJson defaults
        // it to true when the key is absent.
        if (addCancelButton) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Setting isCanceledByUser makes internalOnTestCancel report CANCELED
                        // instead of ABORTED, with "userCancel" as the reason.
                        m_cancelMsg = "userCancel";
                        isCanceledByUser = true;
                        internalOnTestCancel();
                    } catch (Exception e) {
                        dialog.dismiss();
                        LogUtil.logError("[TouchIDTest] (alertDialog) Exception_2: " + e);
                    }
                    dialog.dismiss();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    m_cancelMsg = "userCancel";
                    isCanceledByUser = true;
                    internalOnTestCancel();
                }
            });
        }

        alert = builder.create();
        // Neither outside touches nor the back key close the dialog, so the user must press one of
        // its buttons.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);

        // A failure to show the dialog is only logged; no result is reported here.
        try {
            alert.show();
        } catch (Exception e) {
            LogUtil.logError("[TouchIDTest] (alertDialog) Alert Exception " + e);
        }
    }

    /**
     * Releases what the test holds before a result is reported. shutdownNow drops the pending
     * timeout so it cannot report a second result; the dialog, sensor listening and reminder toast
     * are stopped next.
     */
    private void cleanup() {
        if (testTimer != null) {
            testTimer.shutdownNow();
            testTimer = null;
        }

        if (alert != null) {
            alert.dismiss();
        }

        if (isListening) {
            mFingerprintHandler.stopListening();
        }

        try {
            if (toastHandler != null) {
                toastHandler.removeCallbacks(toastRunnable);
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[TouchIDTest] (cleanup) failed to removeCallbacks from handler " + e);
        }
    }

    /**
     * A null resolveActivity result means no installed activity matches, so callers can report
     * failure instead of starting an intent that cannot resolve.
     */
    private boolean isIntentWorks(Intent intent) {
        return intent != null && ((getPackageManager().resolveActivity(intent, 0) != null));
    }

    /**
     * Lower-cases Build.BRAND and checks it for a fixed substring; the result chooses between the
     * enroll action, top-level settings and security settings.
     */
    private boolean isProblematicDevice() {
        return Build.BRAND.toLowerCase().contains("oppo");
    }

    private Intent openFingerPrintSettingsZTE() {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.zte.fingerprints", "com.zte.fingerprint.main.FingerSettingActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // We can start activity using the path [package_name/main_claas_name]:
    // This method can redirect you to the "not-generic" intent that saved in the JSON as given path
    private boolean startActivityWithGenericPath(String activityPath) {
        // Splits activityPath on "/": "a.b/a.b.C" gives package "a.b" and class "a.b.C", and any
        // further segments are ignored. "a.b" or "a.b/" yields a single element, so split[1]
        // throws and the method returns false. It returns true only when the activity resolved and
        // was started.
        Intent intent;
        String package_name, main_claas_name;

        try {
            String[] split = activityPath.split("/");
            package_name = split[0];
            main_claas_name = split[1];

        } catch (Exception e) {
            LogUtil.logDebugAlt("[TouchIDTest] (startActivityWithGenericPath) cant split path by / " + e);
            return false;
        }

        if (package_name.equals("") || main_claas_name.equals("")) {
            return false;
        }

        intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(package_name, main_claas_name));
        try {
            if (isIntentWorks(intent)) {
                startActivityForResult(intent, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
                return true;
            } else {
                LogUtil.logDebugAlt("[TouchIDTest] (startActivityWithGenericPath) cant open new intent - intent equals null");
                return false;
            }
        } catch (Exception e) {
            LogUtil.logDebugAlt("[TouchIDTest] (startActivityWithGenericPath) Exception starting activity (redirectToNotGenericIntentScreens): " + e);
            return false;
        }
    }

    /**
     * Returns false and sets m_cancelMsg to the reason for an old API level, a missing
     * USE_FINGERPRINT permission or unsupported hardware. A missing enrollment does not fail: it
     * sets userWasInSettings so internalOnTestStart shows the setup dialog.
     */
    @SuppressLint("NewApi")
    public boolean checkFingerPrintSupport() {
        /* Check API Level */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            m_cancelMsg = "lowerVersion";
            return false;
        }

        /* Check Permissions */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            m_cancelMsg = "missingPermission";
            return false;
        }

        /*  Check Hardware Support */
        FingerprintManager fingerprintManager = (FingerprintManager) getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        mFingerprintManager = fingerprintManager;
        // Fails only when all three parts hold: the combined manager, hardware and feature check
        // is false, the fingerprint system feature is absent, and the model is not the one listed
        // name. A device that reports the system feature therefore passes this check.
        if (!(mFingerprintManager != null && mFingerprintManager.isHardwareDetected() && getPackageManager().hasSystemFeature("android.hardware.fingerprint"))
                && !getPackageManager().hasSystemFeature("android.hardware.fingerprint")
                && Build.MODEL.compareToIgnoreCase("ZTE B2017G") != 0)
        {
            m_cancelMsg = "notSupported";
            return false;
        }

        /* Check if a fingerprint was enrolled */
        if (!userWasInSettings && !fingerprintManager.hasEnrolledFingerprints()) {
            userWasInSettings = true;
            m_bBlockOnPauseBackKeyPressed = true;
            return true;
        } else {
            return true;
        }
    }

    /**
     * Wraps the activity's reporting methods in a listener for FingerprintHandler. A success
     * reports PASS, and a sensor error goes to internalOnTestCancel, which reports ABORTED unless
     * a cancel flag is set.
     */
    public void enableFingerPrintListener() {
        FingerprintHandler.OnAuthenticationListener listener = new FingerprintHandler.OnAuthenticationListener() {

            @Override
            public void onAuthSucceeded() {
                internalTestDone(true, false);
            }

            @Override
            public void onAuthFailed() {
                internalTestDone(true, false);
            }

            @Override
            public void onAuthError() {
                internalOnTestCancel();
            }
        };

        mFingerprintHandler = new FingerprintHandler(this, mFingerprintManager, listener);
        mFingerprintHandler.startListening();
        // Set after startListening so that cleanup knows mFingerprintHandler exists and must stop
        // listening.
        isListening = true;
    }


    /**
     * Reads each key on its own, so one missing key does not block the others. Missing texts fall
     * back to string resources, except testInstructions, where the layout's text stays. The values
     * must be loaded before alertDialog builds its message.
     */
    public void getTextsFromJson(JSONObject jsonTest) {

        //  ======= Texts =======

        try {
            header.setText(jsonTest.getString("testTitle"));
        } catch (JSONException e) {
            header.setText(getString(R.string.touch_id_header));
            LogUtil.logDebugAlt("[TouchIDTest] (getTextsFromJson) Failed to get testTitle text");
        }

        try {
            mTextStatus.setText(jsonTest.getString("testInstructions"));
        } catch (JSONException e) {
            LogUtil.logDebugAlt("[TouchIDTest] (getTextsFromJson) Failed to get testInstructions text");
        }

        try {
            alertTitle = jsonTest.getString("alertTitle");
        } catch (JSONException e) {
            alertTitle = getString(R.string.touch_id_alert_header);
            LogUtil.logDebugAlt("[TouchIDTest] (getTextsFromJson) Failed to get alertTitle text");
        }

        try {
            alertMessage = jsonTest.getString("alertMessage");
        } catch (JSONException e) {
            alertMessage = getString(R.string.touch_id_alert_message);
            LogUtil.logDebugAlt("[TouchIDTest] (getTextsFromJson) Failed to get alertMessage text");
        }

        try {
            toastMessage_01 = jsonTest.getString("toastMessage_01");
        } catch (JSONException e) {
            toastMessage_01 = getString(R.string.touch_id_toast_message);
            LogUtil.logDebugAlt("[TouchIDTest] (getTextsFromJson) Failed to get toastMessage_01 text");
        }

        try {
            toastMessage_02 = jsonTest.getString("toastMessage_02");
        } catch (JSONException e) {
            toastMessage_02 = getString(R.string.touch_id_toast_message2);
            LogUtil.logDebugAlt("[TouchIDTest] (getTextsFromJson) Failed to get toastMessage_02 text");
        }

        //  ======= Buttons =======

        try {
            addCancelButton = jsonTest.getBoolean("addCancelButton");
        } catch (JSONException e) {
            addCancelButton = true;
            LogUtil.logDebugAlt("[TouchIDTest] (getTextsFromJson) Failed to get addCancelButton value");
        }

        //  ======= Special Devices =======
        // specialDevices entries:
        //      model: the device model the entry applies to
        //      instructions: message shown in the setup alert
        //      activity: isAndroidSystemIntent and the path of the settings screen to open

        try {
            mSpecialDevices = jsonTest.optJSONArray("specialDevices");
            // The !mIsSpecialDevice term stops the loop at the first matching entry, so later
            // entries never override it.
            for (int i = 0; (mSpecialDevices != null && i < mSpecialDevices.length() && !mIsSpecialDevice); i++) {
                // Matching is by lower-cased substring: an entry model "abc" matches a Build.MODEL
                // of "ABC-123".
                JSONObject specialDeviceJson = mSpecialDevices.getJSONObject(i);

                // Get the device model to check
                mSpecialDeviceModel = specialDeviceJson.getString("model").toLowerCase();

                // Found specific model for the current device
                if (Build.MODEL.toLowerCase().contains(mSpecialDeviceModel)) {

                    mIsSpecialDevice = true;

                    // Use it as ManufacturerInstructions
                    alertMessage = specialDeviceJson.getString("instructions");

                    mSpecialDeviceActivity = specialDeviceJson.getJSONObject("activity");

                    // Android system intent
                    mIsAndroidSystemIntent = mSpecialDeviceActivity.getBoolean("isAndroidSystemIntent");
                    mSpecialDeviceActivityPath = mSpecialDeviceActivity.getString("path");

                }
            }

        } catch (JSONException e) {
            // Any missing or mistyped key in the array turns off the special route, but
            // alertMessage and the path keep any values already read from the failing entry.
            mIsSpecialDevice = false;
            LogUtil.logError("[TouchIDTest] (getTextsFromJSON) Failed to get restrictedDevices " + e);
        }
    }


    // Base class functionality addition
    @Override
    public void internalOnTestCancel() {
        // Reports CANCELED with m_cancelMsg when the device was unsupported or the user cancelled,
        // and ABORTED otherwise, such as after a sensor error.
        cleanup();

        if (isDeviceNotSupported || isCanceledByUser) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason(m_cancelMsg));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.ABORTED)
                    .reason(m_cancelMsg));
        }
        finish();
    }

    // Base class functionality addition
    @Override
    public void internalOnTestSkip() {
        // Skips always report the library's standard skip reason, not m_cancelMsg.
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    // Base class operations when test progresses to the next step
    @Override
    public void internalOnTestStart(JSONObject jsonTest) {

        // Instantly cancel
        if (isDeviceNotSupported) {
            // The reason was set in onCreate by checkFingerPrintSupport, such as "lowerVersion" or
            // "notSupported".
            internalOnTestCancel();
            return;
        }

        // Init the UI
        getTextsFromJson(jsonTest);

        /* Timeout */
        testTimer = Executors.newSingleThreadScheduledExecutor();
        // The executor is created before the branch below, so it also exists for onActivityResult
        // when the setup dialog path is taken.
        try {
            intParamFromJsonToTimeout = jsonTest.getInt("timeout");
        } catch (JSONException e) {
            intParamFromJsonToTimeout = 10;
            LogUtil.logDebugAlt("[TouchIDTest] (internalOnTestStart) Failed to get timeout value " + e);
        }


        // Device supported but no fingerprints are enrolled -
        // ask the user to set one up in the settings screen.
        if (userWasInSettings) {
            // No timer is scheduled on this path; it starts only after the user returns from
            // settings with a fingerprint enrolled.
            alertDialog();
        } else {
            // Device supported and fingerprints are enrolled
            enableFingerPrintListener();
            // The timeout counts from the moment listening starts.
            testTimer.schedule(testTimeout, intParamFromJsonToTimeout, TimeUnit.SECONDS);
        }
    }

    // Base class operations when test is done
    @Override
    public void internalTestDone(boolean isAuthSucceeded, boolean isTimeout) {

        /* clean everything up */
        cleanup();

        /* report pass/fail/timeout */
        if (isAuthSucceeded) {
            // A failure is reported with the timeout reason only when isTimeout is true, otherwise
            // with the failed reason.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(((isTimeout) ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)));
        }
        finish();
    }

    //Called when an activity you launched exits, giving you the requestCode you started it with,
    // the resultCode it returned, and any additional data from it.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logDebugAlt("[TouchIDTest] (onActivityResult) requestCode: " + requestCode + " resultCode: " + resultCode);
        if (requestCode == REQUEST_CODE_FOR_SETUP_FINGERPRINT) {
            // If the user returns with still no fingerprint enrolled, the test fails with the
            // timeout reason. If a fingerprint exists but userWasInSettings is already false,
            // nothing happens here.
            if (!mFingerprintManager.hasEnrolledFingerprints()) {
                internalTestDone(false, true);
            } else {
                // Device supported and the user has been on the Settings screen
                if (userWasInSettings) {
                    // The flag is cleared before listening starts, so a later result with the same
                    // code cannot start a second listener, and onUserLeaveHint now treats leaving
                    // the app as a cancel.
                    userWasInSettings = false;
                    enableFingerPrintListener();
                    testTimer.schedule(testTimeout, intParamFromJsonToTimeout, TimeUnit.SECONDS);
                }
            }
        }
    }

    // Locks the user to the test screen until the test is finished
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, consuming it so no key press reaches the default handling.
        LogUtil.logDebugAlt("[TouchIDTest] (onKeyDown) onKeyDown keyCode: " + keyCode);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs the support check before the layout exists; the result is stored so
        // internalOnTestStart can cancel at once, and ready is signalled only after setLayout.
        isDeviceNotSupported = !checkFingerPrintSupport();

        setContentView(R.layout.activity_diagnostics_generic);
        setLayout();

        mDiagnosticsProxy.ready();
    }

    // Listener for the case when the user navigates the app
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // While userWasInSettings is true, leaving the app is the expected trip to settings; at
        // any other time it ends the test as a user cancel.
        if (!userWasInSettings) {
            m_cancelMsg = "userCancel";
            isCanceledByUser = true;
            internalOnTestCancel();
        }
    }


    // =============== UI Helpers ===============

    public void setLayout() {
        // Finds the header and instructions views that getTextsFromJson writes to, so it must run
        // before the test starts. A failed SVG load is logged and leaves that image unchanged.
        header = findViewById(R.id.generic_text_header);
        mTextStatus = findViewById(R.id.generic_text_instructions);

        ImageView icon = findViewById(R.id.generic_icon);
        try {
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[TouchIDTest] (setLayout) Error parsing SVG: " + e);
        }

        ImageView imageFull = findViewById(R.id.generic_image_full);
        try {
            imageFull.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("fingerprint.svg").createPictureDrawable());
            imageFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[TouchIDTest] (setLayout) Error parsing SVG: " + e);
        }

    }

    // =============== Helpers Classes ===============

    public static class FingerprintHandler {

        /**
         * Receives the results of each authentication attempt; every callback below checks it for
         * null first.
         */
        public final OnAuthenticationListener mAuthListener;
        public FingerprintManager mFingerprintManager;
        public android.os.CancellationSignal mCancellationSignal;
        public FingerprintManager.AuthenticationCallback mAuthenticationCallback;
        public final Context mContext;

        // Constructor takes the context, the system's FingerprintManager and a custom listening object.
        // Stores them and calls initCallbacks()
        public FingerprintHandler(Context context, FingerprintManager fingerprintManager, OnAuthenticationListener listener) {
            mFingerprintManager = fingerprintManager;
            mContext = context;
            mAuthListener = listener;
            initCallbacks();
        }

        // Android version check
        // Creates an instance of a CancellationSignal and an AuthenticationCallback object
        // to a variable for later. Plugs the callback methods into the AuthenticationCallback
        public void initCallbacks() {
            // Below API 23 neither the signal nor the callback is created.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                LogUtil.logError("initCallbacks");
                if (mFingerprintManager == null) {

                    // When the caller passes no manager, it is looked up from the context.
                    mFingerprintManager = mContext.getSystemService(FingerprintManager.class);

                }

                // One signal per handler; stopListening cancels and nulls it, so this handler
                // cannot listen again, and enableFingerPrintListener creates a new one each time.
                mCancellationSignal = new android.os.CancellationSignal();
                mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        LogUtil.logError("onAuthenticationError " + errString + " " + errorCode);
                        if (mAuthListener != null) {
                            mAuthListener.onAuthError();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        LogUtil.logError("onAuthenticationFailed");
                        if (mAuthListener != null) {
                            mAuthListener.onAuthFailed();
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
                        super.onAuthenticationHelp(helpCode, helpString);
                        LogUtil.logError("onAuthenticationHelp " + helpString + " " + helpCode);
                        // Help messages such as a partial read are shown as toasts and do not end
                        // the test.
                        Toast.makeText(mContext, helpString, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        LogUtil.logError("onAuthenticationSucceeded");
                        if (mAuthListener != null) {
                            mAuthListener.onAuthSucceeded();
                        }
                    }
                };
            }
        }

        // Simple check that a FingerprintManager exists and the hardware is detected
        public boolean isFingerScannerAvailableAndSet() {
            // Checks only that a manager exists and that hardware is detected, not that a
            // fingerprint is enrolled.
            if (mFingerprintManager == null) {
                return false;
            }
            return mFingerprintManager.isHardwareDetected();
        }

        // Starts listening for a fingerprint.
        public void startListening() {
            if (isFingerScannerAvailableAndSet()) {
                LogUtil.logError("startListening");
                try {
                    // Authenticates without a crypto object or handler and with flags 0; any
                    // exception is logged and listening then does not start, leaving the timeout
                    // to end the test.
                    mFingerprintManager.authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
                } catch (final Exception e) {
                    LogUtil.logError("Exception - startListening");
                }
            }
        }

        // Stops listening for a fingerprint. Sets the local mCancellationSignal to
        // null so the available fingerprint hardware will no longer be in listening mode.
        public void stopListening() {
            if (isFingerScannerAvailableAndSet()) {
                LogUtil.logError("stopListening");
                try {
                    mCancellationSignal.cancel();
                    mCancellationSignal = null;
                } catch (final Exception e) {
                    LogUtil.logError("Exception - startListening");
                }
            }
        }

        // Fingerprint Test Interface
        public interface OnAuthenticationListener {
            /**
             * Reached from onAuthenticationSucceeded.
             */
            void onAuthSucceeded();

            /**
             * Reached from onAuthenticationFailed, which the platform calls for an attempt that
             * was read but not recognized.
             */
            void onAuthFailed();

            /**
             * Reached from onAuthenticationError, which the platform calls when authentication
             * stops for good.
             */
            void onAuthError();
        }

    }
}
