package com.dortatix.diagnostics.Sensors;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Interactive accelerometer test: the user moves the device; it passes once the acceleration
 * differs from the first reading by at least testParam01 (m/s^2) on any axis.
 */
public class AccelerometerTest extends SensorLibraryActivity implements DiagnosticsInterface
{
    public TextView                header;
    public TextView                mTextStatus;
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService timerFailed;
    public float[]                 m_first;
    public float                   m_Result;

    public final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        public void mce_run()
        {
            TestDone(false, true);
        }
    };

    public final Runnable testFailed = new MCERunnable(mThrowableHandler) {
        public void mce_run()
        {
            TestDone(false, false);
        }
    };

    private void cleanup()
    {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdownNow();
        }
        if (timerFailed != null && !timerFailed.isShutdown()) {
            timerFailed.shutdownNow();
        }
    }

    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.accelerometer_test_header);
        m_testInsturcionsStr = getString(R.string.accelerometer_test_instructions);
        m_testTimeout = 20;
        m_testParam1 = 5;
        m_testParam2 = -1;
    }

    public void OverrideTexts()
    {
        try {
            this.header.setText(TestLibraryActivity.m_jsonTestParams.getString("testTitle"));
            this.mTextStatus.setText(TestLibraryActivity.m_jsonTestParams.getString("testInstructions"));
        } catch (Exception ignored) {
            this.header.setText(this.m_testTitleStr);
            this.mTextStatus.setText(this.m_testInsturcionsStr);
        }
    }

    public void StartAccelerometerMonitoring()
    {
        mSensor = mSensorManager.getDefaultSensor(SensorLibraryActivity.getSensorNum("ACCELEROMETER"));
        if (mSensor == null) {
            m_bIsOnPauseCalledAfterTestDone = true;
            cleanup();
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.CANCELED)
                    .reason("Hardware isn't available"));
            finish();
            return;
        }
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        timerFailed.schedule(testFailed, 3, TimeUnit.SECONDS);
    }

    @Override
    public void internalOnTestCancel()
    {
        cleanup();
        m_bIsOnPauseCalledAfterTestDone = true;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip()
    {
        cleanup();
        m_bIsOnPauseCalledAfterTestDone = true;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject params)
    {
        InitTestDefaultParams();
        OverrideTestDefaultParams(params);
        OverrideTexts();
        m_Result = -1;
        m_first = null;
        m_bIsOnPauseCalledAfterTestDone = false;
        timer = Executors.newSingleThreadScheduledExecutor();
        timerFailed = Executors.newSingleThreadScheduledExecutor();
        try {
            StartAccelerometerMonitoring();
            timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception ex) {
            LogUtil.logError("[AccelerometerTest] (internalOnTestStart) Exception " + ex);
        }
    }

    @Override
    public void internalTestDone(boolean pass, boolean timedout)
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(pass ? DiagnosticsResultBuilder.Results.PASS : DiagnosticsResultBuilder.Results.FAIL)
                .reason(pass ? DiagnosticsResultBuilder.TEST_PASSED_REASON
                        : (timedout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON))
                .safePut("AccelerationChange", m_Result));
        finish();
    }

    @Override
    public void onBackPressed()
    {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensos_accelerometer_interactive);

        this.header = (TextView)findViewById(R.id.acceHeader);
        this.mTextStatus = (TextView)findViewById(R.id.acce_instructions);

        try {
            ImageView icon = (ImageView) findViewById(R.id.displayIconAccelerometer);
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[AccelerometerTest] (onCreate) Exception " + e);
        }
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        super.onSensorChanged(event);
        try
        {
            if (timerFailed != null)
                timerFailed.shutdownNow();

            if (m_first == null) {
                m_first = event.values.clone();
                return;
            }
            float change = 0;
            for (int i = 0; i < 3; i++) {
                change = Math.max(change, Math.abs(event.values[i] - m_first[i]));
            }
            m_Result = Math.max(m_Result, change);
            if (change >= m_jsonTestParams.getDouble("testParam01") && !m_bIsOnPauseCalledAfterTestDone) {
                Toast.makeText(this, R.string.accelerometer_sensor_toast, Toast.LENGTH_SHORT).show();
                TestDone(true, false);
            }
        } catch (Exception ex) {
            LogUtil.logError("[AccelerometerTest] (onSensorChanged) Exception: " + ex);
        }
    }
}
