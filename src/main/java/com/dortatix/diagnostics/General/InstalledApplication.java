/*
 * Counts user-installed applications and fails when there are more than a limit. onCreate builds
 * the screen and calls ready. internalOnTestStart fills the texts and schedules GetInstalledApp
 * after a delay on a static executor. GetInstalledApp counts matching packages and reports through
 * TestDone. The cancel, skip and done paths shut down the executor through cleanup, send a result
 * to mDiagnosticsProxy and finish.
 */
package com.dortatix.diagnostics.General;

import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class InstalledApplication extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Seconds to wait before counting packages.
     */
    public int m_timeToStartTesting = 3;
    public static ScheduledExecutorService start_GetInstalledApp = null;
    public ProgressBar spinner;
    public TextView mTextStatus;
    public TextView header;

    /**
     * Runs GetInstalledApp on the executor thread, wrapped so throwables go to mThrowableHandler.
     */
    public final Runnable getInstalledApps = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            GetInstalledApp();
        }
    };

    private void cleanup() {
        if (start_GetInstalledApp != null)
            start_GetInstalledApp.shutdownNow();
    }

    public void GetInstalledApp() {
        int installedApps = 0;

        boolean result = true;
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(512);
        // Example: 120 packages with 89 flagged as system or updated system, 30 others and the
        // agent's own package give a count of 30.
        for (int i = 0; i < packages.size(); i++) {
            // Count apps that are neither system apps nor updated system apps, excluding the agent itself
            boolean isUserInstalledApp = false;
            if (((packages.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == 0) && (!((packages.get(i).flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) ) {
                if (!"com.dortatix.mceiotraceagent".equals(packages.get(i).packageName))
                    isUserInstalledApp = true;
            }


            if (isUserInstalledApp) {
                installedApps++;
            }
        }

        // A missing or non-numeric testParam01 gives the default limit of 100.
        int maxNumberOfInstalledAppsParams = m_jsonTestParams.optInt("testParam01", 100);

        // Equal counts pass: with the default limit of 100, a count of 100 passes and 101 fails.
        if (installedApps > maxNumberOfInstalledAppsParams)
            result = false;

        TestDone(result, false);
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.user_installed_apps_header);
        m_testInsturcionsStr = getString(R.string.user_installed_apps_instructions);
        m_testParam1 = 100;
    }

    /**
     * Instructions go to generic_text_instructions_sec through a fresh lookup, while mTextStatus,
     * bound to max_num_of_installed_apps, shows testParam01 as text. If any key is missing, the
     * later ones are skipped, and mTextStatus gets the instructions string only when it is still
     * empty.
     */
    public void OverrideTexts() {
        try {
            //Testing added fields in JSON
            header.setText(m_jsonTestParams.getString("testTitle"));
            TextView tv = (TextView) findViewById(R.id.generic_text_instructions_sec);
            tv.setText(m_jsonTestParams.getString("testInstructions"));
            mTextStatus.setText(m_jsonTestParams.getString("testParam01"));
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
        // The executor is replaced on each start; cleanup shuts down the current one.
        start_GetInstalledApp = Executors.newSingleThreadScheduledExecutor();
        start_GetInstalledApp.schedule(getInstalledApps, m_timeToStartTesting, TimeUnit.SECONDS);

        try {
            // The spinner is shown after scheduling, and a failure here is only logged, so the
            // scheduled count still runs.
            load(spinner);
        } catch (Exception e) {
            LogUtil.logError("Exception in spinner loading");
        }
    }

    @Override
    public void internalTestDone(boolean bTestDone, boolean bTimout)
    {
        // cleanup cancels a pending count before the result is sent.
        cleanup();
        if (bTestDone)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);

        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface tf = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(tf);

        mTextStatus = (TextView) findViewById(R.id.max_num_of_installed_apps);
        // Made visible to show the limit text that OverrideTexts writes.
        mTextStatus.setVisibility(View.VISIBLE);

        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.MULTIPLY);

        // Icon loading errors are swallowed, so the rest of onCreate and the ready call still run.
        try {
            ImageView iv = (ImageView) findViewById(R.id.generic_icon_sec);
            iv.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("ondevicegeneral.svg").createPictureDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception ex) {
        }

        mDiagnosticsProxy.ready();
    }

    public void load(View view) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled without acting on it.
        return true;
    }
}
