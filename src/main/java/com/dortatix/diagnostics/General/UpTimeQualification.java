/*
 * Fails a diagnostics test when the device has been up for too many hours. internalOnTestStart
 * fills the texts, resets the result fields and schedules upTimeStartCheck once on a static
 * executor. That task compares whole hours since boot with testParam01 and reports through
 * TestDone. internalTestDone attaches resultExtra to both pass and fail results. The cancel, skip
 * and done paths shut the executor down through cleanup before reporting and finishing.
 */
package com.dortatix.diagnostics.General;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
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

public class UpTimeQualification extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Static, so it is shared across instances; it is replaced on each start and shut down by
     * cleanup.
     */
    public static ScheduledExecutorService startSignalCheck = null;
    public final int m_timeToStartTesting = 3;
    public ProgressBar spinner;
    public TextView header;
    public TextView mTextStatus;
    /**
     * Sent as Extra with both pass and fail results; it is set only when uptime is too long and
     * reset to empty on each start.
     */
    public String resultExtra;
    public int inthours;

    public final Runnable upTimeStartCheck = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // elapsedRealtime counts milliseconds since boot, including time in deep sleep.
            long uptimeMillis = SystemClock.elapsedRealtime();
            // toHours truncates, and formatting then parsing gives back the same whole number:
            // 7,560,000 ms is 2.1 hours, which gives "02" and then 2.
            String hours = String.format("%02d",   TimeUnit.MILLISECONDS.toHours(uptimeMillis));
            inthours = Integer.parseInt(hours);
            int m_maxUpTime = 600;
            try {
                 //get maxUpTime in hours
                m_maxUpTime = m_jsonTestParams.getInt("testParam01");
            } catch (Exception parseException) {

            }

            // Reaching the limit fails: with 600, an uptime of 599 hours passes and 600 fails.
            if(inthours >= m_maxUpTime){
                resultExtra = "Uptime too long.";
                TestDone(false, false);
            }

            else
                TestDone(true, false);
        }
    };

    private void cleanup(){
        if (startSignalCheck != null)
            startSignalCheck.shutdownNow();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.up_time_header);
        m_testInsturcionsStr = getString(R.string.up_time_instructions);
        // These defaults are set before internalOnTestStart calls OverrideTestDefaultParams.
        m_testParam1 = 600;
        m_testTimeout = 40;
    }

    public void OverrideTexts() {
        // A missing testTitle skips both setters; each view then gets its resource string only if
        // it is still empty.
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
    public void onBackPressed(){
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
        // Cleared after it is reported, so the next run starts with no message.
        m_cancelMsg = "";
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject resourceJSON) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(resourceJSON);
        OverrideTexts();
        m_cancelMsg = "";

        startSignalCheck = Executors.newSingleThreadScheduledExecutor();
        // Reset so that a result from an earlier run is not sent again.
        resultExtra = "";
        inthours = 0;
        load(spinner);
        // The check runs once after the delay; this method schedules nothing else.
        startSignalCheck.schedule(upTimeStartCheck, m_timeToStartTesting, TimeUnit.SECONDS);
    }

    @Override
    public void internalTestDone(boolean bTestDone, boolean bTimout) {
        cleanup();

        if (bTestDone)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON).safePut("Extra",resultExtra));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON).safePut("Extra",resultExtra));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_cancelMsg = "";
        setContentView(R.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface tf = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(tf);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.MULTIPLY);
        // Hidden until load shows it when the test starts.
        spinner.setVisibility(View.GONE);

        try {
            ImageView iv = (ImageView) findViewById(R.id.generic_icon_sec);
            iv.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("ondevicegeneral.svg").createPictureDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception ex) {
            // Icon errors are only logged, so the ready call below still runs.
            LogUtil.logError("[UpTimeQualification] (onCreate) failed to load resources exception " + ex);
        }

        mDiagnosticsProxy.ready();
    }

    public void load(View view){
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
}
