/*
 * Runs a vibration diagnostic screen: it vibrates the device for a configured time, then asks the
 * user whether they felt it and reports the outcome through mDiagnosticsProxy. onCreate sets up
 * the views, stores the activity in the static ctx and signals ready. internalOnTestStart then
 * reads the parameters and schedules the vibration, the question and an overall timeout on static
 * executors. Showing the question replaces the overall timeout with a shorter answer timeout.
 * internalOnTestCancel, internalOnTestSkip and internalTestDone each begin with cleanup(), which
 * stops the vibrator and shuts down the executors.
 */
package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VibrationTest extends TestLibraryActivity implements DiagnosticsInterface {

    public TextView header;
    public ImageView mTestImageView;
    public ImageView mTestIconView;
    public TextView mTextStatus;
    /**
     * Upper bound for the vibration loop. internalOnTestStart sets it to 1, and it is also
     * substituted into the askDescription format string.
     */
    public int m_maxNumOfVibrateTimes;
    public int m_buttonVibrateTime;
    /**
     * Cleared only when the vibrator service reports no vibrator hardware; on cancel it decides
     * between ABORTED and CANCELED.
     */
    public boolean b_isHardwareAvailable = true;
    /**
     * Vibration length in ms, read from testParam01. It also sets when the question appears, at
     * the duration plus 100 ms.
     */
    public int m_VibrateDurationInMili = 6000;
    /**
     * timer holds the overall timeout, vibrationTimer holds the vibration and question tasks, and
     * AlertTimer holds the answer timeout. cleanup() shuts down and nulls each of them.
     */
    public static ScheduledExecutorService AlertTimer;
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService vibrationTimer;
    /**
     * Set in onCreate and used by the background vibration task and by cleanup(), so onCreate must
     * run before the test starts.
     */
    public static Context ctx;


    /**
     * Shared timeout action for both the overall timer and the answer timer. It passes pass=false
     * and timeout=true, the pair that internalTestDone turns into FAIL with the timeout reason.
     */
    public final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false,true);
        }
    };

    /**
     * With the bound at 1 this calls VibratePhone once. The vibrator call returns immediately, so
     * the loop does not wait for the vibration to finish.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            try{
                while(m_buttonVibrateTime<m_maxNumOfVibrateTimes) {
                    VibratePhone(ctx);
                    m_buttonVibrateTime++;
                }
            }catch (IllegalThreadStateException e){
                LogUtil.logError("[VibrationTest] (mce_run) Exception: " + e);
            }
        }
    };

    /**
     * Fires 100 ms after the configured vibration length, so the question appears once the motor
     * has stopped.
     */
    public final Runnable testTimerDone = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {

            DisplayTestMessage(true);
        }
    };



    /**
     * Called by the cancel, skip and done paths. It stops any vibration and shuts down all three
     * executors so no pending timeout or question fires after the result has been sent.
     */
    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cancelVibrate(ctx);
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }

        if (vibrationTimer != null) {
            vibrationTimer.shutdownNow();
            vibrationTimer = null;
        }

        if (AlertTimer != null) {
            AlertTimer.shutdownNow();
            AlertTimer = null;
        }
    }


    /**
     * These defaults match the fallbacks used in internalOnTestStart and DisplayTestMessage: a
     * 6000 ms vibration, a 15 s test timeout and a 10 s answer timeout.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.vibration_test_header);
        m_testInsturcionsStr = getString(R.string.vibration_test_instructions);
        m_testAskTitle = getString(R.string.vibration_test_askHeader);
        m_testDescriptionStr = getString(R.string.vibration_test_description);
        m_testParam1 = 6000;
        m_testTimeout = 15;
        m_alertTimeout = 10;
    }

    /**
     * If either key is missing, the exception path keeps any text already set and uses the default
     * strings only for fields still empty. For example, a present testTitle with a missing
     * testInstructions keeps the JSON title and the default instructions.
     */
    public void OverrideTexts(){
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if(header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }

            if(mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        // ABORTED when the hardware was considered present, CANCELED when VibratePhone found no
        // vibrator; m_cancelMsg carries the reason.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(b_isHardwareAvailable ? DiagnosticsResultBuilder.Results.ABORTED : DiagnosticsResultBuilder.Results.CANCELED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject testParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);
        OverrideTexts();
        // Cleared for this run; cleanup() sets it back to true when the test ends.
        m_bIsOnPauseCalledAfterTestDone = false;
        m_buttonVibrateTime = 0;
        m_maxNumOfVibrateTimes = 1;
        // Starts empty because the answer timer is created only once the question is shown.
        AlertTimer = null;
        timer = Executors.newSingleThreadScheduledExecutor();
        vibrationTimer = Executors.newSingleThreadScheduledExecutor();


        try{
            // A missing or non-integer testParam01 keeps the 6000 ms default.
            m_VibrateDurationInMili = m_jsonTestParams.getInt("testParam01");
        }catch(Exception e){
            m_VibrateDurationInMili = 6000;
        }


        try {
             // Overall timeout in seconds, 15 when absent. For example, a 20000 ms vibration with
             // the default timeout triggers testCancel at 15 s, before the question at 20.1 s.
             int timeout = m_jsonTestParams.optInt("timeout", 15);
             timer.schedule(testCancel, timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            timer.schedule(testCancel, 15, TimeUnit.SECONDS);
        }


        String imagePath = testParams.optString("testImage");
        if (!imagePath.isEmpty()) {
            setSvgAsImage(mTestImageView,imagePath,false);
        }

        String iconPath = testParams.optString("testIcon");
        if (!iconPath.isEmpty()) {
            setSvgAsImage(mTestIconView,iconPath,false);
        }

        // The vibration starts at once, and the question follows on the same thread after
        // m_VibrateDurationInMili + 100 ms, which is 6100 ms with the default.
        vibrationTimer.schedule(testTimer, 0, TimeUnit.SECONDS);
        vibrationTimer.schedule(testTimerDone, m_VibrateDurationInMili+100, TimeUnit.MILLISECONDS);

    }


    @Override
    public void internalTestDone(boolean bPass,boolean bTimeout) {
        cleanup();
        // A pass gives PASS. Otherwise the result is FAIL, with the timeout reason when bTimeout
        // is set and the generic failure reason when it is not.
        if(bPass == true) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        }
        else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView)findViewById(R.id.generic_text_header);
        Typeface tf = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(tf);
        mTextStatus = (TextView)findViewById(R.id.generic_text_instructions);
        try{
            mTestIconView = (ImageView) findViewById(R.id.generic_icon);
            mTestImageView = (ImageView) findViewById(R.id.generic_image_full);
            setSvgAsImage(mTestIconView, "iconaudio.svg",true);
            setSvgAsImage(mTestImageView, "audiovibration.svg",true);
            mTestIconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mTestImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }catch (Exception e){
            LogUtil.logError("[VibrationTest] (onCreate) Exception: " + e);
        }

        ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public ImageView setSvgAsImage(ImageView mImageView, String mResourcePath, boolean fGetFromAssets) {
        return super.setSvgAsImage(mImageView,mResourcePath,fGetFromAssets);
    }


    private void VibratePhone(Context context) {

        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // A null service skips vibrating without failing the test; only a service that reports
            // no hardware cancels it.
            if (vibrator == null || vibrator.hasVibrator()){

                // The pattern starts immediately, vibrates for the configured duration, then
                // pauses 300 ms; repeat index -1 plays it once.
                long[] pattern = {0, m_VibrateDurationInMili, 300};
                if(vibrator!=null) {
                    vibrator.vibrate(pattern, -1);
                }
            }
            else{
                // The hardware is marked missing before canceling so that internalOnTestCancel
                // reports CANCELED with this message.
                b_isHardwareAvailable = false;
                m_cancelMsg = "Hardware isn't available";
                internalOnTestCancel();
            }
        } catch (Exception e) {
            LogUtil.logError("[VibrationTest] (VibratePhone) Exception: " + e);

        }
    }

    private void cancelVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }


    /**
     * Posted to the main looper so the question and its answer timer are set up on the main thread
     * rather than on vibrationTimer.
     */
    private void DisplayTestMessage(final boolean fBRes) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                if (fBRes) {
                    try {
                        JSONArray itemList = null;
                        // Two choices with ids "1" and "2", whose captions are spliced in from
                        // passKey and failKey.
                        itemList = new JSONArray("[{\"caption\" : "+m_jsonTestParams.getString("passKey")+", \"id\" : \"1\"},{\"caption\" :"+m_jsonTestParams.getString("failKey")+", \"id\" : \"2\"}]");
                        ResponseCallback callback = new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                int id = 0;
                                try {
                                    id = Integer.parseInt(response.getString("id"));

                                } catch (Exception e) {
                                    LogUtil.logError("[VibrationTest] (DisplayTestMessage) Exception: " + e);
                                }
                                // Only id 1 passes. A missing or unparsable id leaves 0, which
                                // counts as a failure.
                                boolean bRes = (id == 1);
                                TestDone(bRes,false);
                            }
                        };

                        // askDescription is a format string that receives m_maxNumOfVibrateTimes.
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfVibrateTimes), "normal", itemList, callback, ctx);
                        // Once the question is up, the overall timeout is dropped and replaced by
                        // an answer timeout of alertTimeout seconds, or 10 when that key is
                        // missing.
                        timer.shutdownNow();
                        AlertTimer = Executors.newSingleThreadScheduledExecutor();

                        try {
                            AlertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                        } catch (Exception e) {
                            AlertTimer.schedule(testCancel, 10, TimeUnit.SECONDS);
                            LogUtil.logError("[VibrationTest] (DisplayTestMessage) failed to  schedule alert timer Exception: " + e);
                        }
                    }
                    catch (Exception e) {
                        LogUtil.logError("[VibrationTest] (DisplayTestMessage) Exception: " + e);
                    }
                }
            }
        }, 0);
    }

}
