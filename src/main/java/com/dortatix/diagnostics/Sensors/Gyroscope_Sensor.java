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
 * Interactive gyroscope test: the user turns the device one way (gyroscope_toast1), then back the
 * other way (gyroscope_toast2); it passes once the rotation rate about the screen axis has reached
 * testParam01 (rad/s) in both directions.
 */
public class Gyroscope_Sensor extends SensorLibraryActivity implements DiagnosticsInterface
{
    public TextView                header;
    public TextView                mTextStatus;
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService timerFailed;
    public int                     m_step;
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
        m_testTitleStr = getString(R.string.gyroscope_title);
        m_testInsturcionsStr = getString(R.string.gyroscope_test_instructions);
        m_testTimeout = 20;
        m_testParam1 = 1;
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

    public void StartGyroscopeMonitoring()
    {
        mSensor = mSensorManager.getDefaultSensor(SensorLibraryActivity.getSensorNum("GYROSCOPE"));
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
        Toast.makeText(this, R.string.gyroscope_toast1, Toast.LENGTH_SHORT).show();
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
        m_step = 0;
        m_bIsOnPauseCalledAfterTestDone = false;
        timer = Executors.newSingleThreadScheduledExecutor();
        timerFailed = Executors.newSingleThreadScheduledExecutor();
        try {
            StartGyroscopeMonitoring();
            timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception ex) {
            LogUtil.logError("[Gyroscope_Sensor] (internalOnTestStart) Exception " + ex);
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
                .safePut("RotationRate", m_Result));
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
        setContentView(R.layout.activity_gyroscope__sensor);

        this.header = (TextView)findViewById(R.id.generic_text_header);
        this.mTextStatus = (TextView)findViewById(R.id.generic_text_instructions);

        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon);
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[Gyroscope_Sensor] (onCreate) Exception " + e);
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

            float rate = event.values[2];
            m_Result = Math.max(m_Result, Math.abs(rate));
            double threshold = m_jsonTestParams.getDouble("testParam01");
            if (m_step == 0 && rate >= threshold) {
                m_step = 1;
                Toast.makeText(this, R.string.gyroscope_toast2, Toast.LENGTH_SHORT).show();
            } else if (m_step == 1 && rate <= -threshold && !m_bIsOnPauseCalledAfterTestDone) {
                TestDone(true, false);
            }
        } catch (Exception ex) {
            LogUtil.logError("[Gyroscope_Sensor] (onSensorChanged) Exception: " + ex);
        }
    }
}
