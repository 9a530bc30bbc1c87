package com.dortatix.diagnostics.Sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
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

public class PressureSensorTest extends SensorLibraryActivity implements DiagnosticsInterface
{
    public TextView                header;
    public TextView                mTextStatus;
    public ProgressBar             spinner;
    public static Context          ctx;
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService timerFailed;
    public static ScheduledExecutorService pressureTimer;
    public int                     m_min;
    public int                     m_max;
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

    public final Runnable pressureRunnable = new MCERunnable(mThrowableHandler) {
        public void mce_run()
        {
            StartPressureMonitoring();
        }
    };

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

        if (pressureTimer != null) {
            if (!pressureTimer.isShutdown()) {
                pressureTimer.shutdownNow();
            }
        }
    }

    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();
        if ((m_min > 0) && (m_max > 0))
            m_testTitleStr = getString(R.string.pressure_sensor_header);
        else
            m_testTitleStr = getString(R.string.pressure_sensor_sensor_header);
        m_testInsturcionsStr = getString(R.string.pressure_sensor_instructions);
        m_testTimeout = 20;
        m_testParam1 = -1;
        m_testParam2 = -1;
    }

    public void OverrideTexts()
    {
        try {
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


    public void StartPressureMonitoring()
    {
        try {
            int pressureSensor = SensorLibraryActivity.getSensorNum("PRESSURE");
            if (pressureSensor > -1)
            {
                mSensor = mSensorManager.getDefaultSensor(pressureSensor);

                if (mSensor == null) {
                    TestCancelled();
                    return;
                }

                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                timerFailed.schedule(testFailed, 3, TimeUnit.SECONDS);
            }
            else
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                        .result(DiagnosticsResultBuilder.Results.ABORTED)
                        .reason("Wrong parameters"));
                finish();
            }
        } catch (Exception ex) {
            LogUtil.logError("[PressureSensorTest] (StartPressureMonitoring) Exception " + ex);
        }
    }


    public void TestCancelled()
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available"));

        ((PressureSensorTest)ctx).finish();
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
        m_bIsOnPauseCalledAfterTestDone = false;
        timer = Executors.newSingleThreadScheduledExecutor();
        timerFailed = Executors.newSingleThreadScheduledExecutor();
        pressureTimer = Executors.newSingleThreadScheduledExecutor();
        load(spinner);
        try {
            pressureTimer.schedule(pressureRunnable,3,TimeUnit.SECONDS);
            timer.schedule(testCancel, (int)m_jsonTestParams.getInt("timeout"),TimeUnit.SECONDS);
        } catch (Exception ex) {
            LogUtil.logError("[PressureSensorTest] (internalOnTestStart) Exception " + ex);
        }
    }

    @Override
    public void internalTestDone(boolean pass, boolean timedout)
    {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();

        if (pass)
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON)
                    .safePut("PressureValue", m_Result));

        }
        else
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(timedout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)
                    .safePut("PressureValue", m_Result));
        }

        ((PressureSensorTest)ctx).finish();
    }

    public void load(View v)
    {
        this.spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        super.onAccuracyChanged(sensor, accuracy);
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
        setContentView(R.layout.activity_diagnostics_generic_sec);

        this.header = (TextView)findViewById(R.id.generic_text_header_sec);
        this.mTextStatus = (TextView)findViewById(R.id.generic_text_instructions_sec);
        this.spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
        this.spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, android.graphics.PorterDuff.Mode.MULTIPLY);
        this.spinner.setVisibility(View.GONE);

        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg").createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            LogUtil.logError("[PressureSensorTest] (onCreate) Exception " + e);
        }

        try {
            final Bundle bundle = getIntent().getExtras();
            m_min = bundle.getInt("min");
            m_max = bundle.getInt("max");
        } catch (Exception ex) {
            m_min = 0;
            m_max = 0;
        }
        ctx = this;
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

            int maxVal = m_max;
            int minVal = m_min;
            m_Result = event.values[0];

            if ((minVal <= 0) || (maxVal <= 0) || (minVal > maxVal))
            {
                if (m_Result > -1)
                    internalTestDone(true, false);
                else
                    internalTestDone(false, false);
                return;
            }
            if ((event.values[0] <= maxVal) && (m_Result >= minVal))
            {
                internalTestDone(true, false);
            }

        } catch (Exception ex) {
            LogUtil.logError("[PressureSensorTest] (onSensorChanged) Exception: " + ex);
        }
    }
}
