/*
 * Runs a screen check that fills the window with a sequence of solid colors so a person can look
 * for dead pixels, then asks the user whether the screen looked right and reports the outcome
 * through mDiagnosticsProxy. onCreate binds the views and signals readiness. internalOnTestStart
 * merges default and request parameters, parses the colors, arms a fallback timeout and starts a
 * CountDownTimer whose ticks repaint the background. When the countdown ends, DisplayMessage swaps
 * the overall timeout for a shorter answer timeout and asks the user. The answer or either timeout
 * ends in internalTestDone, which stops all timers and finishes the activity; the timers, colors
 * and cycle settings are static fields.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.widget.RelativeLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DeadPixelTestActivity extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Starts at -1 so the first onTick increments it to 0 and shows the first color.
     */
    public int counter = -1;
    public CountDownTimer countDown;
    /**
     * Parsed ARGB colors shown in order; length holds its size and is set in internalOnTestStart
     * before the countdown starts.
     */
    public static int[] panelColors;

    public static Context ctx;

    public long calculatedTime;

    public TextView header, instructions;
    public RelativeLayout Relative_layout;
    public static int m_cycleNumber;
    public static long m_cycleTime;

    public long m_testParam4;
    public int length;
    public static int scenario;
    public static boolean testStarted;


    /**
     * timer bounds the whole test and alertTimer bounds the wait for the user's answer; only one
     * is active at a time, and cleanup shuts both down.
     */
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService alertTimer;

    // need to make sure flow will execute smoothly no matter what
    // this is the final fallback to ensure that
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Reached only when a timer expires, so it reports a failure with the timeout reason.
            internalTestDone(false,true);
        }
    };

    /**
     * Text color is picked first: on a pure white panel the text takes m_testParam3 (default
     * "#000000") so it stays readable, otherwise it is white.
     */
    private void changeBackGroundColor(int i) {

        if (panelColors[i] == 0xFFFFFFFF) {
            header.setTextColor(Color.parseColor(m_testParam3.toString()));
            instructions.setTextColor(Color.parseColor(m_testParam3.toString()));
        } else {
            header.setTextColor(Color.parseColor("#FFFFFF"));
            instructions.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // The caller already passes counter%length, so this keeps the index in range without
        // changing it.
        i = i%length;

        Relative_layout.setBackgroundColor(panelColors[i]);

        try {
            // Also paints the decor view so areas outside the layout match the panel; a failure
            // here is only logged.
            getWindow().getDecorView().setBackgroundColor(panelColors[i]);
        }catch (Exception e) {
            LogUtil.logError("[DeadPixelTestActivity] (changeBackGroundColor) failed to set background color to " +
                    "root view exception: " + e);
        }

    }

    /**
     * shutdownNow drops the pending testTimer task, so a timeout cannot report a second result
     * after the test has ended.
     */
    private void cleanup() {
        if (countDown != null)
            countDown.cancel();

        if (timer != null) {
            timer.shutdownNow();
        }

        if (alertTimer != null) {
            alertTimer.shutdownNow();
        }


    }

    // message box
    public void DisplayMessage(boolean pass) {
        // Make message box to understand if the test failed or passed

        if (pass) {
            try {
                // Builds two answers: the pass caption gets id 1 and the fail caption gets id 2.
                // The captions are inserted into the JSON text as-is, without escaping.
                JSONArray answers = new JSONArray("[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},{\"caption\" :"+ m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");
                ResponseCallback askResponse = new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject answer) {
                        // If the id cannot be read it stays 0, which counts as a failure.
                        int id = 0;
                        try {
                            id = Integer.parseInt(answer.getString("id"));
                        } catch (Exception e) {
                             LogUtil.logError("[DeadPixelTestActivity] (DisplayMessage) exception: " + e);
                        }

                        boolean isPass = (id == 1);

                        internalTestDone(isPass,false);
                    }
                };

                // ctx is the static activity reference set in onCreate.
                mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", answers, askResponse, ctx);

                // we just asked the user, cancel the regular test timer and start the timer alert timer
                timer.shutdownNow();

                // Gives the user alertTimeout seconds to answer, or 10 seconds if that key is
                // missing; when it expires, the test fails as a timeout.
                alertTimer = Executors.newSingleThreadScheduledExecutor();
                try {
                    alertTimer.schedule(testTimer, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                } catch (Exception e) {
                    alertTimer.schedule(testTimer, 10, TimeUnit.SECONDS);
                    LogUtil.logError("[DeadPixelTestActivity] (DisplayMessage) failed to schedule alert timer exception: " + e);
                }
            } catch (Exception e) {
                LogUtil.logError("[DeadPixelTestActivity] (DisplayMessage) failed display message exception: " + e);
            }
        }
    }


    @Override
    public void InitTestDefaultParams()
    {
        // These defaults are then overridden by OverrideTestDefaultParams. m_testParam1 uses the
        // same colon-separated color format that internalOnTestStart parses.
        super.InitTestDefaultParams();
        m_testTitleStr = "";
        m_testInsturcionsStr = "";
        m_testParam1 = "#FFFF0000:#FF00FF00:#FF0000FF:#FF000000:#FFFFFFFF";
        m_testParam2 = 1;
        m_testAskTitle = getString(R.string.dead_test_AskHeader);
        m_testPassKeyStr =  "Yes";
        m_testFailKeyStr = "No";
        m_testDescriptionStr = getString(R.string.dead_pixel_conclustion_msg);
        m_testTimeout = 20; //20 seconds
        m_alertTimeout = 10;
    }

    /**
     * Uses its own view lookups. A missing key leaves the existing text, and internalOnTestStart
     * sets both texts again later.
     */
    public void OverrideTexts() {
        try {
            TextView header = findViewById(R.id.DeadPixelHeader);
            TextView instructions = findViewById(R.id.dead_pixelInstructions);
            header.setText(m_jsonTestParams.getString("testTitle"));
            instructions.setText(m_jsonTestParams.getString("testInstructions"));

        } catch (Exception e) {
            LogUtil.logError("[DeadPixelTestActivity] (OverrideTexts) exception: " + e);
        }
    }

    @Override
    public void internalOnTestCancel() {
        if (countDown != null)
            countDown.cancel();

        if (timer != null) {
            timer.shutdownNow();
        }
        if (alertTimer != null) {
            alertTimer.shutdownNow();
        }
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        testStarted = false;
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject requestObject) {

        String[] colorsStrArr;

        InitTestDefaultParams();// Init base parameters

        OverrideTestDefaultParams(requestObject);//Override the default parameters with the input
        //  parameters from the backend
        OverrideTexts();
        // Reset here and set to true in internalTestDone.
        m_bIsOnPauseCalledAfterTestDone = false;
        alertTimer = null;

        timer = Executors.newSingleThreadScheduledExecutor();


        //default value if fails or not sent

        try {
            // Number of passes through the whole color list; defaults to 2.
            m_cycleNumber = requestObject.getInt("testParam02");
        } catch (Exception e) {
            m_cycleNumber = 2;
        }

        //With default value
        try {
            // Only a JSONException falls back to black. This color is used for text on white
            // panels.
            m_testParam3 = requestObject.getString("testParam03");
        } catch (JSONException e) {
            m_testParam3 = "#000000";
        }

        //With default value
        try {
            // Milliseconds each color stays on screen; defaults to 1000.
            m_testParam4 = requestObject.getLong("testParam04");
        } catch (Exception e) {
            m_testParam4 = 1000L;
        }

        m_cycleTime = m_testParam4;

        try {
            m_testTitleStr = requestObject.getString("testTitle");
        } catch (Exception e) {
            m_testTitleStr = "Dead Pixels";
        }

        //Default instruction
        try {
            // Read from m_jsonTestParams, not from requestObject as the other values are.
            m_testInsturcionsStr = m_jsonTestParams.getString("testInstructions");
        }catch(Exception e) {
            m_testInsturcionsStr = "Inspect the device screen to identify missing / dead pixels.";
        }


        try {
            // For example, "#FFFF0000:#FF00FF00" becomes two ints. A missing key or any entry
            // Color.parseColor rejects falls back to the five default colors.
            colorsStrArr = requestObject.getString("testParam01").split(":");

            int[] colorsIntArr = new int[colorsStrArr.length];
            int i = 0;
            for(String color:colorsStrArr ) {
                colorsIntArr[i] = Color.parseColor(color);
                i++;
            }
            panelColors = colorsIntArr;

        } catch (Exception e) {

            //Default colors
            panelColors = new int[]{
                    Color.parseColor("#FFFF0000"),
                    Color.parseColor("#FF00FF00"),
                    Color.parseColor("#FF0000FF"),
                    Color.parseColor("#FF000000"),
                    Color.parseColor("#FFFFFFFF")
            };
            LogUtil.logError("[DeadPixelTestActivity] (internalOnTestStart) panelColors Exception: " + e);
        }

        length = panelColors.length;

        try{
            // Overall test timeout in seconds from the "timeout" key, or 300 seconds if it is
            // absent or unreadable.
            timer.schedule(testTimer,requestObject.getInt("timeout"),TimeUnit.SECONDS);

        } catch (Exception e) {
            timer.schedule(testTimer,300,TimeUnit.SECONDS);
            LogUtil.logError( "[DeadPixelTestActivity] (internalOnTestStart) failed to get timeout Exception: " + e);
        }


        header.setText(m_testTitleStr);
        instructions.setText(m_testInsturcionsStr);
        //header and instructions text color
        header.setTextColor(Color.parseColor("#FFFFFF"));
        instructions.setTextColor(Color.parseColor("#FFFFFF"));
        // With the defaults: 2 cycles × 1000 ms × 5 colors + 200 = 10200 ms of countdown, ticking
        // every 1000 ms. That is about ten color changes, so each color is shown twice.
        calculatedTime = (m_cycleNumber * m_cycleTime * length) + 200;

        countDown = new CountDownTimer(calculatedTime, m_cycleTime) {
            public void onTick(long millisUntilFinished) {
                counter++;
                // The modulo wraps the counter back to the first color after the last one.
                changeBackGroundColor(counter%length);
            }
            public void onFinish() {
                // The timed color sequence is over, so the user is now asked for the verdict.
                DisplayMessage(true);
            }
        };

        countDown.start();

    }

    @Override
    public void internalTestDone(boolean isTestPass,boolean timeout) {


        m_bIsOnPauseCalledAfterTestDone = true;
        cleanup();

        // mark the test as completed
        if (isTestPass)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));

        testStarted = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sets the reason before onTestCancel so the abort result carries it.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        testStarted = false;

        setContentView(R.layout.dead_pixel);
        scenario = 0;
        Relative_layout = (RelativeLayout) findViewById(R.id.dead_pixel_screen);
        header = (TextView) findViewById(R.id.DeadPixelHeader);
        instructions = (TextView) findViewById(R.id.dead_pixelInstructions);
        // Stored statically so DisplayMessage can pass it to askUser.
        ctx=this;
        // Signals that the activity is ready; the test itself begins when internalOnTestStart is
        // called with the request.
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items shows no options menu entries.
        return true;
    }
}
