/*
 * Runs a battery level diagnostic that passes when the charge percentage is at least a threshold
 * from "testParam01", 15 by default. onCreate binds the generic layout, stores the activity in the
 * static ctx and calls the proxy's ready. internalOnTestStart resets the previous result, then
 * schedules the level check after 3 seconds and a timeout from the JSON "timeout" key, or 40
 * seconds if it is missing. Both tasks are MCERunnable instances built with mThrowableHandler and
 * call TestDone. internalTestDone stops both executors, reports PASS or FAIL with the rounded
 * level under "Extra" and finishes; cancel, including the back key, reports ABORTED.
 */
package com.dortatix.diagnostics.Battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BatteryLevelTest extends TestLibraryActivity implements DiagnosticsInterface {
    public TextView                     header;
    public TextView                     mTextStatus;
    public ProgressBar                  spinner;
    /**
     * Level as a whole-number string, e.g. 87.5 becomes "88" under "%.0f"; still empty when a
     * timeout comes before the check.
     */
    public String                       extra = "";    
    /**
     * Static context set in onCreate and used by the check task to read the battery intent.
     */
    public static Context               ctx;

    /**
     * Percentage from getBatteryLevel; -1 before the check runs or when the level or scale extra
     * is missing.
     */
    public float                        resultExtra;
    
    /**
     * Delay in seconds before the level check is scheduled to run.
     */
    public final int m_timeToStartTesting = 3;

    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService startBatteryLevelCheck;

    /**
     * Reports a failure marked as timed out via TestDone.
     */
    public final Runnable testTimer                 = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    public final Runnable startBatteryLevel         = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            boolean result = true;
            resultExtra = getBatteryLevel(ctx);
            extra = String.format("%.0f", resultExtra); 

            int tempResult;
            try {
                // Threshold in percent from the JSON params; a missing or non-integer value gives
                // 15.
                tempResult = m_jsonTestParams.getInt("testParam01");
            } catch (Exception e) {
                tempResult = 15;
            }
            
            // For example, 14.0 against 15 fails, 15.0 passes, and -1 from missing extras always
            // fails a threshold of 0 or more.
            if (!(resultExtra >= tempResult)) {
                result = false;
            } 

            TestDone(result, false);
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.battery_level_header);
        m_testInsturcionsStr = getString(R.string.battery_level_instructions);
        // Default timeout of 40 seconds and threshold of 15, later replaced by any JSON overrides.
        m_testTimeout = 40;
        m_testParam1 = 15;
    }

    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    /**
     * Ignores its argument and always shows the spinner field.
     */
    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface segoe = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(segoe);
        
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);

        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        try {
            ImageView imageView = (ImageView) findViewById(R.id.generic_icon_sec);
            imageView.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[BatteryLevelTest] (onCreate) " + "Exception: " + e);
        }

        // Kept in a static so the runnables can reach a context from the executor thread.
        ctx = BatteryLevelTest.this;
        
        mDiagnosticsProxy.ready();
    }

    /**
     * Returns true without inflating anything, so the menu shows no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back press cancels the test with a fixed message as the reason.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
    
    @Override
    public void internalOnTestStart(JSONObject jsonTestData) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestData);
        OverrideTexts();
        
        // Cleared at start; internalTestDone and cleanup set it back to true.
        m_bIsOnPauseCalledAfterTestDone = false;

        // Reset so a repeated start does not report the previous run's level.
        resultExtra = -1;
        extra = "";

        load(spinner);
        startBatteryLevelCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        // If "timeout" is missing, the level check is already scheduled and the catch schedules
        // the timeout for 40 seconds.
        try {
            startBatteryLevelCheck.schedule(startBatteryLevel, m_timeToStartTesting, TimeUnit.SECONDS);
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.logError("[BatteryLevelTest] (internalOnTestStart) " + "Exception: " + e);
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalTestDone(boolean result, boolean isTimedOut) {
        // Set before reporting, as cleanup does too.
        m_bIsOnPauseCalledAfterTestDone = true;

        cleanup();

        if (result) {
            // Pass and fail both carry the level string under "Extra"; after an early timeout it
            // is empty.
            mDiagnosticsProxy.done(
                    new DiagnosticsResultBuilder()
                            .result(DiagnosticsResultBuilder.Results.PASS)
                            .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON)
                            .safePut("Extra", extra)
            );
        }
        else {
            mDiagnosticsProxy.done(
                    new DiagnosticsResultBuilder()
                            .result(DiagnosticsResultBuilder.Results.FAIL)
                            .reason(isTimedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)
                            .safePut("Extra", extra)
            );
        }
        finish();
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        // Reports ABORTED with m_cancelMsg, for example "Back key pressed".
        mDiagnosticsProxy.done(
                new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason(m_cancelMsg)
        );
        finish();
    }

    /**
     * Shared by done, cancel and skip; the isShutdown checks skip executors that are already
     * stopped.
     */
    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;

        if (startBatteryLevelCheck != null && !startBatteryLevelCheck.isShutdown())
            startBatteryLevelCheck.shutdownNow();
        if (timer != null && !timer.isShutdown())
            timer.shutdownNow();        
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
     * Computes level/scale*100 from the sticky battery intent, e.g. level 45 and scale 50 give
     * 90.0; a missing extra gives -1.
     */
    public float getBatteryLevel(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return -1.0f;
        }

        return (((float) level / (float) scale) * 100.0f);
    }
}
