/*
 * Runs a one-shot battery temperature check as a diagnostics activity. When the test starts, one
 * single-thread scheduler reads the sticky battery broadcast after a one-second delay and compares
 * the temperature with a threshold, while a second scheduler fails the test once the timeout
 * elapses. Both scheduled tasks end in TestDone. The done, cancel and skip handlers each run
 * cleanup, which shuts down both schedulers, then report one result through mDiagnosticsProxy and
 * finish the activity. The rounded temperature goes with pass and fail results under the key
 * Extra.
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

import app.util.text.concat.StringConcat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BatteryTempertureTest extends TestLibraryActivity implements DiagnosticsInterface
{
    /**
     * Set to this activity in onCreate and read by startBatteryTemp on a scheduler thread; being
     * static, it holds whichever instance was created last.
     */
    public static Context ctx;
    /**
     * Replaced with fresh executors on each internalOnTestStart and shut down by cleanup;
     * startBatteryTempertureCheck runs the reading and timer runs the timeout.
     */
    public static ScheduledExecutorService startBatteryTempertureCheck, timer;
    /**
     * Delay in seconds between test start and the single temperature reading.
     */
    public final int m_timeToStartTesting = 1; //sec

    public TextView mTextStatus;
    //general header
    public TextView header;
    //Spinner
    public ProgressBar spinner;
    //result extra
    public String extra = "";
    /**
     * Last reading in degrees Celsius, reset to -1 at each start; extra holds it with no decimals,
     * e.g. 33.3 becomes "33".
     */
    public float resultExtra;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);

        //general header
        header = findViewById(R.id.generic_text_header_sec);
        Typeface SEGOEUI = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(SEGOEUI);

        mTextStatus = findViewById(R.id.generic_text_instructions_sec);

        spinner = findViewById(R.id.generic_progressBar_sec);
        // The tint is multiplied onto the indeterminate drawable; the spinner stays hidden until
        // load runs at test start.
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.MULTIPLY);
        spinner.setVisibility(View.GONE);

        // Load Icon
        try {
            ImageView image = findViewById(R.id.generic_icon_sec);
            image.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
            // Picture drawables go through a software layer, since Canvas.drawPicture is not
            // supported on hardware-accelerated canvases on older Android releases.
            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            LogUtil.logError(StringConcat.build("[BatteryTemperatureTest] (onCreate) Exception ", e));
        }

        // Assigned before ready() so the static context is already in place for the test start
        // that follows.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr					= getString(R.string.battery_temperature_header);
        m_testInsturcionsStr			= getString(R.string.battery_temperature_instructions);
        // Defaults that OverrideTestDefaultParams may replace; the hard-coded 40-second fallback
        // in internalOnTestStart matches m_testTimeout, while startBatteryTemp applies its own 30
        // when testParam01 is absent.
        m_testTimeout					= 40; // [sec]
        m_testParam1 					= 30; // temperture threshold for fail test
    }

    public void OverrideTexts() {
        try {
            // Each view keeps the JSON text if its key is read; on any exception the defaults go
            // only into views still empty, so a title read before a failing instructions lookup is
            // kept.
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions")); // this line is the instruction to the operator of the test.
        } catch (Exception e) {
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }

            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    @Override
    public void onTestCancelBackKey() {
        // The message is set before onTestCancel because internalOnTestCancel reports m_cancelMsg
        // as the abort reason.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onBackPressed() {
        // Routes back presses into a cancelled test instead of the default finish.
        onTestCancelBackKey();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view argument is ignored; only the spinner is shown.
     */
    public void load(View view) {
        spinner.setVisibility(View.VISIBLE);
    }

    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;

        // Each executor is checked for null and shutdown state, so cleanup can run before any
        // start or more than once; shutdownNow also drops the other executor's still-pending task.
        if ((startBatteryTempertureCheck != null) && (!startBatteryTempertureCheck.isShutdown())) {
            startBatteryTempertureCheck.shutdownNow();
        }

        if ((timer != null) && (!timer.isShutdown())) {
            timer.shutdownNow();
        }
    }

    /**
     * Order matters: defaults load before OverrideTestDefaultParams fills m_jsonTestParams, which
     * OverrideTexts and the timeout lookup below both read.
     */
    @Override
    public void internalOnTestStart(JSONObject test_params) {

        //call to base-class. Init some required fields
        this.InitTestDefaultParams();
        //Override Params
        this.OverrideTestDefaultParams(test_params);
        //Override Texts of the screen
        this.OverrideTexts();
        //Visible when loading
        this.load(spinner);

        this.resultExtra = -1;

        // New executors per run, since cleanup shut down the previous ones and a shut-down
        // executor rejects new tasks.
        startBatteryTempertureCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();

        try {
            startBatteryTempertureCheck.schedule(startBatteryTemp, m_timeToStartTesting, TimeUnit.SECONDS);
            // If the timeout key is missing, getInt throws after the reading is already scheduled,
            // so the catch only has to schedule the timeout, at 40 seconds.
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.logError(StringConcat.build("[BatteryTempertureTest] (internalOnTestStart) failed to start time and check temperature Exception ", e));
            timer.schedule(testTimer, 40, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalTestDone(boolean passed, boolean timeout) {
        // Cleanup runs first so the executor that has not fired is stopped before the result is
        // reported.
        cleanup();

        if (passed) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON).safePut("Extra", extra));
        } else {
            // A false pass from testTimer carries the timeout reason; a reading above the
            // threshold carries the failed reason.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON).safePut("Extra", extra));
        }

        finish();
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything. A missing extra gives NaN, which fails every threshold.
     */
    public float getBatteryTemp(Context context){
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        /*
         the result is an int value. means, if you want to get 33.3 degree C, the result value you receive is 333
         so, you must divided the value with 10.0f
         Initial value of the result is -1
        */
        return temp == -1 ? Float.NaN : (float) temp / 10.0f;
    }

    public final Runnable startBatteryTemp = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run()
        {
            // Reads once and decides: a raw 333 gives 33.3, which fails against the default 30 and
            // passes with testParam01 of 35; a reading equal to the threshold passes.
            resultExtra = getBatteryTemp(ctx);
            extra = String.format("%.0f", resultExtra);
            // The default 30 stays when testParam01 is missing or not an int; the empty catch
            // keeps that fallback silent.
            float passTemp = 30;// default value

            try {
                passTemp = m_jsonTestParams.getInt("testParam01");
            } catch (Exception e) {
            }
            // check the temp result
            TestDone(resultExtra <= passTemp, false);
        }};

    public final Runnable testTimer= new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Reports a failure with the timeout flag set, unless cleanup has stopped this
            // executor first.
            TestDone(false, true);
        }
    };

}
