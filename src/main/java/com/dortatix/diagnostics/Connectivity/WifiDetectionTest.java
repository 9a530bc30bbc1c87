/*
 * Runs a Wi-Fi detection diagnostic that passes once a scan returns at least one access point.
 * internalOnTestStart checks location permission, records the location mode and Wi-Fi state,
 * registers wifiScan for scan results, and schedules checkForWifDetection after three seconds
 * along with a timeout. checkForWifDetection may switch location to high accuracy and turns Wi-Fi
 * on before starting a scan; the receiver reports a pass when results arrive, and the timer
 * reports a failure when time runs out. isTestFinished lets the first of these paths win, and
 * cleanup stops both executors, restores the recorded settings and unregisters the receiver.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiDetectionTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Set by checkForWifDetection; the receiver and cleanup skip their Wi-Fi steps while it is
     * null.
     */
    public WifiManager wManager;
    /**
     * Static executors shared across instances; cleanup shuts them down and sets them to null.
     */
    public static ScheduledExecutorService startwifi;
    public static ScheduledExecutorService timer;
    public TextView mTextStatus;
    /**
     * Settings recorded at start: isLocationEnabled holds the location mode (Android O and higher
     * only) and isWifiEnabled the Wi-Fi state, so cleanup can put them back.
     */
    public JSONObject settingsStatus;
    public TextView header;
    /**
     * Static reference to the instance, set in onCreate; the cancel and done paths finish the
     * activity through it.
     */
    public static Context ctx;
    public final boolean isAndroidOreoOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public boolean isTestCanceled = false;
    /**
     * Guards unregisterReceiver in cleanup, since the receiver is registered only when permission
     * was granted.
     */
    public boolean isReceiverRegistered = false;
    /**
     * Serves only as the monitor for the short wait after the location mode changes.
     */
    public final Object lock = new Object();

    /**
     * Set by the first path that reports a result, so the result is reported once.
     */
    private final AtomicBoolean isTestFinished = new AtomicBoolean(false);

    public ProgressBar spinner;

    /**
     * The compareAndSet drops the timeout when a result was already reported, and once it succeeds
     * it blocks any later report.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            if (isTestFinished.compareAndSet(false, true))
                internalTestDone(false, true);
        }
    };

    public final Runnable startWifiCheck = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            checkForWifDetection();
        }
    };

    /**
     * Runs on the startwifi thread. On Android O and higher, the location mode must be high
     * accuracy before scanning; if writing that setting fails, the test is canceled with Location
     * is not enabled.
     */
    private void checkForWifDetection() {
        wManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        try {
            // On Android O and higher, try to enable location directly before scanning
            if (isAndroidOreoOrHigher && getLocationState() != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY){
                if (!changeLocationState(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)){
                    isTestCanceled = true;
                    m_cancelMsg = "Location is not enabled";
                    internalOnTestCancel();
                    return;
                }
                // Wait briefly after changing the setting
                try {
                    synchronized (lock) {
                        // Waits up to 500 ms so the new location mode can take effect before the
                        // scan starts.
                        lock.wait(500);
                    }
                } catch (Exception ex) {
                    LogUtil.logError("[WifiDetectionTest] (checkForWifDetection) failed to wait " + ex);
                }
            }

            if (wManager != null) {
                // Turns Wi-Fi on when it is off; cleanup turns it back off only if it was recorded
                // as off at start.
                if (wManager.isWifiEnabled() == false)
                    wManager.setWifiEnabled(true);

                // The return value is only logged; the result is decided by wifiScan or testTimer.
                boolean result = wManager.startScan();
                LogUtil.logError("[WifiDetectionTest] (checkForWifDetection) startScan = " + result);
            }
        } catch (Exception ex) {
            LogUtil.logError("[WifiDetectionTest] (checkForWifDetection) Failed to initialize wifi " + ex);
            // Reports ABORTED unless isTestCanceled was set earlier, with whatever m_cancelMsg
            // holds at that point.
            internalOnTestCancel();
        }
    }

    /**
     * Called for each scan-results broadcast; an empty list is ignored, so a later broadcast or
     * the timeout can still end the test.
     */
    public BroadcastReceiver wifiScan = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wManager != null) {
                List <ScanResult> results = wManager.getScanResults();
                if (results.size() > 0 && isTestFinished.compareAndSet(false, true)){
                    // Stops the pending timeout and Wi-Fi check before reporting; the
                    // compareAndSet above already keeps every other path from reporting.
                    timer.shutdownNow();
                    startwifi.shutdownNow();
                    internalTestDone(true, false);
                }
            }
        }
    };

    /**
     * Executors are stopped first so no timed task runs during the restore. Location is rewritten
     * only when the recorded mode differs from the current one, Wi-Fi is turned off only when it
     * was recorded as off, and the receiver is unregistered last.
     */
    private void cleanup (){
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        if (startwifi != null) {
            startwifi.shutdownNow();
            startwifi = null;
        }

        try {
            // On versions below Android O the isLocationEnabled key is never written, and the
            // version check placed before getInt keeps it from being read.
            if (settingsStatus != null && isAndroidOreoOrHigher &&
                    settingsStatus.getInt("isLocationEnabled") != getLocationState())
                changeLocationState(settingsStatus.getInt("isLocationEnabled"));
        } catch (JSONException e) {
            LogUtil.logError("[WifiDetectionTest] (cleanup) Failed to set wifi to old state " + e);
        }

        try {
            if (wManager != null && settingsStatus != null && settingsStatus.has("isWifiEnabled") &&
                    settingsStatus.getBoolean("isWifiEnabled") == false)
                wManager.setWifiEnabled(false);
        } catch (Exception ex) {
            LogUtil.logError("[WifiDetectionTest] (cleanup) Failed to set wifi to old state " + ex);
        }

        try {
            if (isReceiverRegistered) {
                unregisterReceiver(wifiScan);
            }
        } catch (Exception ex) {
            LogUtil.logError("[WifiDetectionTest] (cleanup) Failed to unregisterReceiver " + ex);
        }
    }

    /*
        override this method to initialize the default test params
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.wifi_network_detection_test_header);
        m_testInsturcionsStr = getString(R.string.wifi_network_detection_test_instructions);
        m_testTimeout = 30;
    }

    /**
     * Payload texts take priority; if either key is missing, each view falls back to its default
     * text only while it is still empty.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception ex) {
            if(header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }
    /*
       Cleans up and reports the test as canceled or aborted
   */
    @Override
    public void internalOnTestCancel() {
        // Returns without reporting when another path has already finished, so a cancel after a
        // pass or timeout does nothing.
        if (!isTestFinished.compareAndSet(false, true))
            return;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(isTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        ((WifiDetectionTest) ctx).finish();
    }

    /*
        Cleans up and reports the test as skipped
    */
    @Override
    public void internalOnTestSkip() {
        if (!isTestFinished.compareAndSet(false, true))
            return;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /*
        Saves the current settings, registers for scan results and schedules the wifi check and the test timeout
     */
    @Override
    public void internalOnTestStart(JSONObject jsonParams) {
        // Defaults come first, then the payload values, then the texts, because OverrideTexts
        // reads m_jsonTestParams.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonParams);
        //need to overrided the default texts after loading the JSON test params
        OverrideTexts();

        if (!hasLocationPermission(this)) {
            isTestCanceled = true;
            m_cancelMsg = "Missing Permission";
            internalOnTestCancel();
        } else {
            // Recorded before anything changes so cleanup can restore it; if a put fails, that key
            // is left out and its restore does not happen.
            settingsStatus = new JSONObject();
            try {
                if(isAndroidOreoOrHigher)
                    settingsStatus.put("isLocationEnabled", getLocationState());

                settingsStatus.put("isWifiEnabled", isWifiEnabled(this));
            } catch (JSONException e) {
                LogUtil.logError("[WifiDetectionTest] (internalOnTestStart) Failed to get Settings status " + e);
            }

            m_bIsOnPauseCalledAfterTestDone = false;
            // Reset so a new run can report even if an earlier run on this instance has finished.
            isTestFinished.set(false);

            // Registered before the check is scheduled, so the broadcast from the coming scan is
            // not missed.
            registerReceiver(wifiScan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            isReceiverRegistered = true;
            timer = Executors.newSingleThreadScheduledExecutor();
            WifiDetectionTest.startwifi = Executors.newSingleThreadScheduledExecutor();

            load(spinner);

            try {
                // The Wi-Fi check is scheduled before the timeout, so if reading the timeout key
                // throws, the scan still runs but no timeout is armed.
                WifiDetectionTest.startwifi.schedule(startWifiCheck, 3, TimeUnit.SECONDS);
                timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
            } catch (Exception ex) {
                LogUtil.logError("[WifiDetectionTest] (internalOnTestStart) Failed to initialize testTimers " + ex);
            }
        }
    }

    /*
       Internal Implementation of TestDone
    */
    @Override
    public void internalTestDone(boolean bTestResult, boolean bTimeout) {
        // testTimer and wifiScan claim isTestFinished before calling, so this method does not
        // check it again.
        cleanup();
        if (bTestResult) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        ((WifiDetectionTest)ctx).finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        header = (TextView)findViewById(R.id.generic_text_header_sec);
        Typeface font = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(font);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);

        spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFAC2B"),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            ImageView iv = (ImageView) findViewById(R.id.generic_icon_sec);
            iv.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch (Exception e) {
            LogUtil.logError("[WifiDetectionTest] (onCreate) Failed to load test icon " + e);
        }
        // Stored statically for the finish calls in internalOnTestCancel and internalTestDone.
        ctx = this;

        mDiagnosticsProxy.ready();
    }

    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the secure LOCATION_MODE setting and returns false when putInt reports failure or
     * throws, which makes checkForWifDetection cancel the test.
     */
    private boolean changeLocationState(int state) {
        boolean locationStateChanged = false;
        try {
            LogUtil.logWarn("[WifiDetectionTest] (changeLocationState) This device >= Android O - changing location state to " + state);
            locationStateChanged = Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE, state);
            LogUtil.logWarn("[WifiDetectionTest] (changeLocationState) result " + locationStateChanged + " location mode: " + getLocationState());

        } catch (Exception ex) {
            LogUtil.logError("[WifiDetectionTest] (changeLocationState) failed to change location status " + ex);
        }

        return locationStateChanged;
    }

    /**
     * Returns 0, the platform's off mode, when the setting is missing or cannot be read, so an
     * unreadable mode counts as not high accuracy and leads to a change attempt.
     */
    private int getLocationState () {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        }
        catch (Exception ex) {
            LogUtil.logError("[WifiDetectionTest] (getLocationState) Failed to get Location mode " + ex);
            return 0;
        }
        return locationMode;
    }

    /**
     * Reads the state through the application context; a null manager counts as disabled.
     */
    private boolean isWifiEnabled(Context ctx){
        boolean isEnabled = false;
        WifiManager wifiManager = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null)
            isEnabled = wifiManager.isWifiEnabled();

        return isEnabled;
    }

    private boolean hasLocationPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
