/*
 * Runs a CPU load check as a diagnostics test screen. onCreate builds the view, stores this
 * activity in the static ctx and calls ready. internalOnTestStart then schedules the load sample
 * at once on one executor and a timeout on another. The sample task compares the percent from
 * readUsage with testParam01 and reports through TestDone, while the timeout task reports a
 * timeout failure. The cancel, skip and done paths each call cleanup to shut down both static
 * executors, then send a result to mDiagnosticsProxy and finish.
 */
package com.dortatix.diagnostics.General;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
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

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CpuTest extends TestLibraryActivity implements DiagnosticsInterface {
    /**
     * Delay in seconds before the load sample; zero lets it run as soon as the executor thread
     * picks it up.
     */
    public final int m_timeToCpuTesting = 0;
    /**
     * Both executors are static, so every instance shares them; internalOnTestStart replaces them
     * and cleanup shuts down whichever ones are current.
     */
    public static ScheduledExecutorService timerStartCpu = null;
    public static ScheduledExecutorService timer = null;
    /**
     * Set in onCreate and used by internalTestDone to finish this activity.
     */
    public static Context ctx;
    public ProgressBar spinner;
    public TextView mTextStatus;
    public TextView header;


    public final Runnable startCpuCheck = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            CheckForCPUConsumption();
        }
    };

    /**
     * Fires after the timeout read from m_jsonTestParams and reports a failure flagged as a
     * timeout, unless CheckForCPUConsumption shuts timer down first.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    private void CheckForCPUConsumption() {
        try {
            int m_CPUTH = m_jsonTestParams.getInt("testParam01");
            float m_cpuLoad = readUsage();
            // Stops the timeout before reporting, so the timeout task does not report as well. An
            // exception thrown before this point is only logged, which leaves the timeout task, if
            // it was scheduled, to end the test.
            timer.shutdownNow();

            boolean bTestResult = true;

            // Passing needs a load at or below testParam01. With a limit of 60, a load of 25 or 60
            // passes and 61 fails.
            if (!(m_cpuLoad <= m_CPUTH))
                bTestResult = false;

            TestDone(bTestResult, false);

        } catch (Exception ex) {
            LogUtil.logError("[CpuTest] (CheckForCPUConsumption) Exception " + ex);
        }
    }

    private void cleanup() {
        if (timerStartCpu != null)
            timerStartCpu.shutdownNow();

        if (timer != null)
            timer.shutdownNow();
    }

    // Share of non-idle CPU time between two samples of /proc/stat
    private float readUsage() throws IOException {

        RandomAccessFile reader = null;
        try {

            long total, idle;
            reader = new RandomAccessFile("/proc/stat", "r");

            String load = reader.readLine();


            // The aggregate line starts with "cpu" and two spaces, so split gives an empty token
            // at index 1. Indexes 2 to 8 then hold user, nice, system, idle, iowait, irq and
            // softirq.
            String[] toks = load.split(" ");

            idle = Long.parseLong(toks[5]);
            // Busy time sums user, nice, system, iowait, irq and softirq. Idle is kept apart so
            // the percent can divide by busy plus idle.
            total = Long.parseLong(toks[2])
                    + Long.parseLong(toks[3])
                    + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6])
                    + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            try {
                // Sampling window between the two reads; if the sleep is interrupted, the second
                // read comes sooner and covers a shorter span.
                Thread.sleep(360);
            } catch (Exception e) {
                LogUtil.logError("[CpuTest] (readUsage) failed to sleep thread Exception " + e);
            }


            // Rewinds the same handle to read the aggregate line again for the second sample.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" ");

            long idle2 = Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);

            reader.close();

            // Busy delta divided by total delta, as a percent like testParam01. Example: busy
            // 1000→1090 and idle 3000→3270 give 100 * 90 / 360 = 25. This is float division, so
            // 0/0 yields NaN.
            return 100f * (cpu2 - total) / ((cpu2 + idle2) - (total + idle));


        } catch (IOException ex) {
            LogUtil.logError("[CpuTest] (readUsage) Exception " + ex);
        } finally {
            if (reader != null)
                reader.close();
        }

        // Reached after an IOException inside the try, and reports NaN so the load check fails.
        return Float.NaN;
    }

    @Override
    public void InitTestDefaultParams() {
        // These defaults are set before internalOnTestStart calls OverrideTestDefaultParams.
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.cpu_test_header);
        m_testInsturcionsStr = getString(R.string.cpu_test_instructions);
        m_testParam1 = 60;
        m_testTimeout = 60;
    }


    public void OverrideTexts() {
        // A missing testTitle throws before either text is set, and a missing testInstructions
        // throws after the title is set. Either way, each view gets its resource string only if it
        // is still empty.
        try {
            //Testing added fields in JSON
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {

            if (header.getText().equals(""))
                header.setText(m_testTitleStr);

            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject resourceJSON) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(resourceJSON);
        OverrideTexts();

        m_bIsOnPauseCalledAfterTestDone = false;
        // Fresh executors are created on each start and stored in the static fields that cleanup
        // and CheckForCPUConsumption use.
        timerStartCpu = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        load(spinner);
        try {
            timerStartCpu.schedule(startCpuCheck, m_timeToCpuTesting, TimeUnit.SECONDS);
            // If timeout is missing, getInt throws and only the log runs; the load check is
            // already scheduled and still reports.
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception ex) {
            LogUtil.logError("[CpuTest] (internalOnTestStart) Exception " + ex);
        }
    }

    @Override
    public void internalTestDone(boolean bTestDone, boolean bTimout) {
        m_bIsOnPauseCalledAfterTestDone = true;
        // cleanup cancels pending tasks before the result is sent.
        cleanup();
        if (bTestDone)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));

        ((CpuTest) ctx).finish();
    }

    public void load(View view) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);

        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.SRC_ATOP);
        spinner.setVisibility(View.GONE);

        try {
            ImageView iv = (ImageView) findViewById(R.id.generic_icon_sec);
            iv.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icongeneral.svg").createPictureDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception ex) {
            LogUtil.logError("[CpuTest] (onCreate) Exception " + ex);
        }

        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface tf = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(tf);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
        ctx = this;
        // ready is called last, after every view field the test callbacks use has been assigned.
        mDiagnosticsProxy.ready();
    }

}
