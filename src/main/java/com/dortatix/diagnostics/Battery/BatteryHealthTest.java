/*
 * Runs a battery health diagnostic as a screen: onCreate binds the shared generic layout and calls
 * the proxy's ready, then internalOnTestStart applies defaults and JSON overrides, reads the
 * accepted health strings and the timeout, shows the spinner and schedules two one-shot tasks on
 * separate single-thread executors. After 3 seconds the check task reads the battery-changed
 * intent, turns its health code into a lowercase string and passes if that string is in the
 * accepted list, while the other task fails the test as timed out once the timeout elapses.
 * Whichever task reaches internalTestDone first shuts both executors down, reports PASS or FAIL to
 * the proxy and finishes the activity; cancel and skip follow the same cleanup, report, finish
 * order.
 */
package com.dortatix.diagnostics.Battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatteryHealthTest extends TestLibraryActivity implements DiagnosticsInterface {
    public TextView        mHeader;
    public TextView        mTextStatus;
    public ProgressBar     mSpinner;
    /**
     * Health strings that count as a pass, matched exactly against getHealthStr output; set by
     * getTestParams, which falls back to a single "good".
     */
    public ArrayList<String> mResultsToPassTest;
    /**
     * Seconds before the timeout task fails the test; read from the JSON "timeout" key, 10 when
     * absent.
     */
    public int             mTestTimeout;

    /**
     * Delay in seconds before the health check runs; a timeout of 3 or less lets the timeout task
     * run first or race it.
     */
    public final int TIME_TO_START_TESTING_BATTERY = 3;

    /**
     * Static, so shared by every instance; each start replaces them with new executors and cleanup
     * shuts down whatever they hold then.
     */
    public static ScheduledExecutorService mTestTimer;
    public static ScheduledExecutorService mStartBatteryCheck;

    /**
     * Runs on mTestTimer's thread, not the UI thread, and reports a failure marked as timed out.
     */
    public final Runnable testTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            internalTestDone(false, true);
        }
    };

    public final Runnable startBatteryCheckRunnable = new Runnable() {

        @Override
        public void run() {
            // registerReceiver with a null receiver returns the current sticky battery intent, or
            // null, which makes getHealthStr return an empty string.
            Intent intent = getBatteryChangedIntent();
            // For example, with accepted ["good", "cold"] and a BATTERY_HEALTH_COLD code, the
            // string "cold" is found and the test passes.
            boolean verdict = mResultsToPassTest.contains(getHealthStr(intent));
            internalTestDone(verdict, false);
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        // These defaults are used by OverrideTexts only when the JSON lacks a title or
        // instructions.
        m_testTitleStr = getString(R.string.battery_health_test_title);
        m_testInsturcionsStr = getString(R.string.battery_health_test_instructions);
    }

    public void OverrideTexts() {
        // The first getString that throws skips the rest, so a missing "testTitle" sends the
        // instructions to the fallback too, even when "testInstructions" exists.
        try {
            mHeader.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            // Defaults only fill empty views, so text already on screen is kept.
            if (mHeader.getText().equals(""))
                mHeader.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    public void load(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);

        mHeader = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface segoe = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        mHeader.setTypeface(segoe);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);

        mSpinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        // Tints the indeterminate spinner; it stays hidden until load shows it when a test starts.
        mSpinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
        mSpinner.setVisibility(View.GONE);

        // A failure to load the icon is only logged, so the screen still reaches ready.
        try {
            ImageView imageView = (ImageView) findViewById(R.id.generic_icon_sec);
            imageView.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[BatteryHealthTest] (onCreate) failed to load resources Exception " + e);
        }

        // Called after every view is bound, since the start path writes to mHeader, mTextStatus
        // and mSpinner.
        mDiagnosticsProxy.ready();
    }

    /**
     * A null array gives an empty list, and an empty list throws, so getTestParams handles an
     * empty array the same as a missing one.
     */
    private ArrayList<String> convertJSONArrayToStringArrayList(JSONArray jsonArray) throws Exception {
        ArrayList<String> stringArray = new ArrayList<String>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            stringArray.add(jsonArray.getString(i));
        }
        if (stringArray.size() == 0) {
            throw new Exception("Not found any value in JSONArray");
        }
        return stringArray;
    }

    private void getTestParams(JSONObject jsonTestParams) {
        try {
            // getJSONArray throws when the key is missing or not an array, which leads to the
            // "good" fallback below.
            JSONArray jsonArray = jsonTestParams.getJSONArray("resultsToPassTest");
            mResultsToPassTest = convertJSONArrayToStringArrayList(jsonArray);
        } catch (Exception e) {
            LogUtil.logError("[BatteryHealthTest] (getTestParams) failed to get resultsToPassTest " + e);
            mResultsToPassTest = new ArrayList<String>();
            mResultsToPassTest.add("good");
        }
        // Read apart from the array, so a bad "resultsToPassTest" still leaves a configured
        // timeout; a missing or non-numeric value gives 10.
        mTestTimeout = jsonTestParams.optInt("timeout", 10);
    }

    @Override
    public void internalOnTestStart(JSONObject jsonTestData) {
        // Order matters: defaults first, then JSON overrides, then texts that read
        // m_jsonTestParams, then test params from the raw data.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestData);
        OverrideTexts();
        getTestParams(jsonTestData);

        load(mSpinner);
        mTestTimer = Executors.newSingleThreadScheduledExecutor();
        mStartBatteryCheck = Executors.newSingleThreadScheduledExecutor();

        // Both tasks race: with timeout 10 the check at 3 seconds decides first; with timeout 2
        // the timeout task fires first and reports a timed-out failure.
        mTestTimer.schedule(testTimeoutRunnable, mTestTimeout, TimeUnit.SECONDS);
        mStartBatteryCheck.schedule(startBatteryCheckRunnable, TIME_TO_START_TESTING_BATTERY, TimeUnit.SECONDS);
    }

    /**
     * Called by every ending path; shutdownNow drops a task that is still pending, so the task
     * that loses the race does not go on to report.
     */
    private void cleanup() {
        if (mTestTimer != null) {
            mTestTimer.shutdownNow();
        }
        if (mStartBatteryCheck != null) {
            mStartBatteryCheck.shutdownNow();
        }
    }

    @Override
    public void internalTestDone(boolean result, boolean isTimedOut) {
        // Executors are stopped before reporting, so the other scheduled task is cancelled if it
        // has not started.
        cleanup();

        // Reached from an executor thread when triggered by either scheduled task.
        if (result) {
            mDiagnosticsProxy.done(
                    new DiagnosticsResultBuilder()
                            .result(DiagnosticsResultBuilder.Results.PASS)
                            .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON)
            );
        }
        else {
            mDiagnosticsProxy.done(
                    new DiagnosticsResultBuilder()
                            .result(DiagnosticsResultBuilder.Results.FAIL)
                            .reason(isTimedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)
            );
        }
        finish();
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        // Cancel reports CANCELED with m_cancelMsg as the reason.
        mDiagnosticsProxy.done(
                new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.CANCELED)
                        .reason(m_cancelMsg)
        );
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(
                new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.SKIPPED)
                        .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON)
        );
        finish();
    }

    /**
     * Passing no receiver registers no listener, so nothing needs unregistering; the call only
     * returns the last sticky battery broadcast.
     */
    public Intent getBatteryChangedIntent() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return registerReceiver(null, filter);
    }

    /**
     * Codes without a case, such as -1 when the health extra is absent, become "unknown" and are
     * logged; a null intent gives an empty string.
     */
    private String getHealthStr(Intent batteryIntent) {
        String health = "";
        if (batteryIntent != null) {
            int healthCode = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            switch (healthCode) {
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    health = "unknown";
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    health = "good";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    health = "overheat";
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    health = "dead";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    health = "over_voltage";
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    health = "unspecified_failure";
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    health = "cold";
                    break;
                default:
                    health = "unknown";
                    LogUtil.logError("[BatteryHealthTest] (getHealthStr) unknown Health type : " + healthCode);
                    break;
            }
        } else {
            LogUtil.logError("[BatteryHealthTest] (getHealthStr) Battery intent is null");
        }

        return health;
    }
}
