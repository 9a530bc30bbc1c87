/*
 * Runs a humidity-sensor diagnostic as an activity. onCreate reads optional min/max bounds from
 * the intent extras and reports ready. internalOnTestStart creates three single-thread schedulers:
 * one starts sensor monitoring after 3 seconds, another cancels the test after the "timeout"
 * parameter's number of seconds. Monitoring registers this activity as a sensor listener and arms
 * a 3-second failure task, which any reading shuts down; each reading is then checked against the
 * bounds. The schedulers and ctx are static, so every instance shares them, and the result paths
 * shut the schedulers down through cleanup before reporting to mDiagnosticsProxy.
 */
package com.dortatix.diagnostics.Sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HumiditySensorTest extends SensorLibraryActivity implements DiagnosticsInterface
{
    public TextView                header;
    public TextView                mTextStatus;
    public ProgressBar             spinner;
    /**
     * Set to the current activity in onCreate; TestCancelled and internalTestDone finish the
     * activity through it.
     */
    public static Context          ctx;
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService timerFailed;
    public static ScheduledExecutorService humidityTimer;
    /**
     * m_min and m_max hold the range; the range check applies only when both are positive and
     * m_min is not above m_max.
     */
    public int                     m_min;
    public int                     m_max;
    /**
     * Holds the latest reading; it is reset to -1 at start, so a failure before any reading
     * reports -1 as HumidityValue.
     */
    public float                   m_Result;

    /**
     * Scheduled on timer for the timeout; calls TestDone with pass=false and timedout=true.
     */
    public final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        public void mce_run()
        {
            TestDone(false, true);
        }
    };

    /**
     * Scheduled on timerFailed 3 seconds after the listener is registered, so it calls TestDone
     * with pass=false and timedout=false only if no reading arrives first.
     */
    public final Runnable testFailed = new MCERunnable(mThrowableHandler) {
        public void mce_run()
        {
            TestDone(false, false);
        }
    };

    /**
     * Scheduled on humidityTimer 3 seconds after the test starts.
     */
    public final Runnable humidityRunnable = new MCERunnable(mThrowableHandler) {
        public void mce_run()
        {
            StartHumidityMonitoring();
        }
    };

    /**
     * Shuts down timer, timerFailed and humidityTimer, so their pending cancel, failure and
     * monitoring tasks never fire after a result.
     */
    private void cleanup()
    {
        if (timer != null) {
            if (!timer.isShutdown()) {
                timer.shutdownNow();
            }
        }

        if (timerFailed != null) {
            if (!timerFailed.isShutdown()) {
                timerFailed.shutdownNow();
            }
        }

        if (humidityTimer != null) {
            if (!humidityTimer.isShutdown()) {
                humidityTimer.shutdownNow();
            }
        }
    }

    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();
        // The title names a range test only when both bounds are positive; otherwise it names a
        // plain availability check.
        if ((m_min > 0) && (m_max > 0))
            m_testTitleStr = getString(R.string.humidity_sensor_test_header);
        else
            m_testTitleStr = getString(R.string.humidity_sensor_sensor_header);
        m_testInsturcionsStr = getString(R.string.humidity_sensor_instructions);
        m_testTimeout = 20;
        m_testParam1 = -1;
        m_testParam2 = -1;
    }

    public void OverrideTexts()
    {
        try {
            // getString throws when a key is absent. A title set here stays even if the
            // instructions key is missing, because the fallback below only fills fields that are
            // still empty.
            this.header.setText(TestLibraryActivity.m_jsonTestParams.getString("testTitle"));
            this.mTextStatus.setText(TestLibraryActivity.m_jsonTestParams.getString("testInstructions"));

        } catch (Exception ignored) {
            if (this.header.getText().equals("") ) {
                this.header.setText(this.m_testTitleStr);
            }
            if (this.mTextStatus.getText().equals("") ) {
                this.mTextStatus.setText(this.m_testInsturcionsStr);
            }
        }
    }

    //=================================================================
    //
    // Name:        StartHumidityMonitoring
    // Description: start monitor humidity
    //
    //=================================================================

    public void StartHumidityMonitoring()
    {
        try {
            // A result of -1 means no sensor type is known under this name, and the test is
            // aborted.
            int humiditySensor = SensorLibraryActivity.getSensorNum("HUMIDITY");
            if (humiditySensor > -1)
            {
                mSensor = mSensorManager.getDefaultSensor(humiditySensor);

                // The sensor type is known but the device has none, so the test is reported as
                // cancelled.
                if (mSensor == null) {
                    TestCancelled();
                    return;
                }

                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                // From here a reading has 3 seconds to arrive before testFailed reports a failure.
                timerFailed.schedule(testFailed, 3, TimeUnit.SECONDS);
            }
            else
            {
                // This path reports an abort with "Wrong parameters" without calling cleanup.
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason("Wrong parameters"));
                finish();
            }
        } catch (Exception ex) {
            LogUtil.logError("[HumiditySensorTest] (StartHumidityMonitoring) Exception " + ex);
        }
    }

    //=================================================================
    //
    // Name:        TestCancelled
    // Description: Called to cancel the test
    //
    //=================================================================

    public void TestCancelled()
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        // Runs on the humidityTimer thread, so the activity is finished through the static ctx.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available"));

        ((HumiditySensorTest)ctx).finish();
    }


    @Override
    public void internalOnTestCancel()
    {
        cleanup();
        m_bIsOnPauseCalledAfterTestDone = true;
        // m_cancelMsg is the reason reported; onBackPressed sets it to "Back key pressed".
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));

        finish();
    }

    @Override
    public void internalOnTestSkip()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));

        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject params)
    {
        // Defaults go first so that OverrideTestDefaultParams can replace them with the JSON
        // params, and only then are the texts set.
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        m_Result = -1;
        m_bIsOnPauseCalledAfterTestDone = false;
        // New executors are needed on every start: cleanup shuts them down, and a shut-down
        // executor rejects any new schedule.
        timer = Executors.newSingleThreadScheduledExecutor();
        timerFailed = Executors.newSingleThreadScheduledExecutor();
        humidityTimer = Executors.newSingleThreadScheduledExecutor();
        load(spinner);
        try {
            humidityTimer.schedule(humidityRunnable,3,TimeUnit.SECONDS);
            // Example: a timeout of 20 schedules testCancel at 20 s. If "timeout" is missing,
            // getInt throws after monitoring is already scheduled, and no timeout task is set.
            timer.schedule(testCancel, (int)m_jsonTestParams.getInt("timeout"),TimeUnit.SECONDS);
        } catch (Exception ex) {
            LogUtil.logError("[HumiditySensorTest] (internalOnTestStart) Exception " + ex);
        }
    }

    @Override
    public void internalTestDone(boolean pass, boolean timedout)
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        // Stops the pending cancel, failure and monitoring tasks before the single result is
        // reported.
        cleanup();

        if (pass)
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON)
                    .safePut("HumidityValue", m_Result));

        }
        else
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(timedout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)
                    .safePut("HumidityValue", m_Result));
        }

        ((HumiditySensorTest)ctx).finish();
    }

    public void load(View v)
    {
        // The View argument is not used; the spinner field is always the one shown.
        this.spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        super.onAccuracyChanged(sensor, accuracy);
    }


    //=================================================================
    //
    // Name:        onBackPressed
    // Description: Call back key handler
    //
    //=================================================================

    @Override
    public void onBackPressed()
    {
        // The message must be set before onTestCancel, because internalOnTestCancel reports it as
        // the reason.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    //=================================================================
    //
    // Name:        onCreate
    // Description: Called when actitivty is first created
    //
    //=================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);

        this.header = (TextView)findViewById(R.id.generic_text_header_sec);
        this.mTextStatus = (TextView)findViewById(R.id.generic_text_instructions_sec);
        this.spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
        // Tints the indeterminate spinner by multiplying its drawable with the given ARGB colour.
        this.spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
        this.spinner.setVisibility(View.GONE);

        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
            // A missing or unreadable icon is only logged, and the screen still opens.
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            LogUtil.logError("[HumiditySensorTest] (onCreate) Exception " + e);
        }

        try {
            final Bundle bundle = getIntent().getExtras();
            // Bundle.getInt returns 0 for an absent key. If there are no extras, the bundle is
            // null, the exception is caught and both bounds become 0, which turns the test into an
            // availability check.
            m_min = bundle.getInt("min");
            m_max = bundle.getInt("max");
        } catch (Exception ex) {
            m_min = 0;
            m_max = 0;
        }
        ctx = this;
        // The activity signals ready only after the views and bounds are set up.
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //=================================================================
    //
    // Name:        onSensorChanged
    // Description: Called when humidity changes
    //
    //=================================================================

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        super.onSensorChanged(event);
        try
        {
            // Any reading ends the 3-second failure window. If the reading is out of range, only
            // the timeout can fail the test.
            if (timerFailed != null)
                timerFailed.shutdownNow();

            int maxVal = m_max;
            int minVal = m_min;
            m_Result = event.values[0];

            // Example: min 20 and max 80 enable the range check, while min 0, or min 90 with max
            // 10, fall back to the availability check.
            if ((minVal <= 0) || (maxVal <= 0) || (minVal > maxVal))
            {
                // Just verify that the values are available
                if (m_Result > -1)
                    internalTestDone(true, false);
                else
                    internalTestDone(false, false);
                return;
            }
            // Example: with bounds 20..80, a reading of 45 passes. A reading of 95 does nothing,
            // and the test waits for later readings until the timeout.
            if ((event.values[0] <= maxVal) && (m_Result >= minVal))
            {
                internalTestDone(true, false);
            }

        } catch (Exception ex) {
            LogUtil.logError("[HumiditySensorTest] (onSensorChanged) Exception: " + ex);
        }
    }
}
