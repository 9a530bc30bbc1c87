/*
 * Runs the touchscreen coverage diagnostic and reports its result through mDiagnosticsProxy.
 * onCreate must run first, because it builds the views and localBroadcastManager that the other
 * methods use. internalOnTestStart then schedules a timeout that fails the test, parses the brush
 * colour and registers a receiver whose "Done" broadcast passes the test. It also derives a brush
 * size and a minimum touch count from the screen area, which it publishes in static fields.
 * onTouchEvent stores the last touch point in static x and y, which getX and getY expose. Each way
 * the test ends calls cleanUp before reporting and finishing.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.LogUtil;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TouchScreenTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
    public Activity instance = this;
    public static int width;
    public static int height;
    public static int brush_percentages;
    public static ScheduledExecutorService timer;
    public static ScheduledFuture<?> timerHandler;
    public int screenWidth;
    public int screenHeight;
    public static double area;
    public static double filled_area;
    public static double circle_area;
    public static int counter;
    public static View background;
    public static Context ctx;
    public static TextView uncoverd_area;
    public static boolean bUserTouched = false;
    public static int m_brushSize;
    public static int m_colorOfBrush;
    public static int[] m_colorOfBrushRGB;
    public static int numOfMinToutch;
    public static float x;
    public static float y;
    public LocalBroadcastManager localBroadcastManager;
    public Object m_testParam3;
    public Object m_testParam4;
    public RelativeLayout layoutTitle;

    /**
     * Receives the "touchScreenTestResults" broadcast; only a true "Done" extra ends the test, as
     * a pass with no timeout, and any exception from TestDone is swallowed.
     */
    public final BroadcastReceiver panelColoringDone = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            boolean done = intent.getExtras().getBoolean("Done");

            if (done) {
                try {
                    TestDone(true, false);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Fires once after the configured timeout; it cancels its own future and then reports a
     * failure with the timeout reason.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            timerHandler.cancel(true);

            TestDone(false, true);
        }
    };

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr = this.getString(R.string.touch_screen_header);
        m_testInsturcionsStr = this.getString(R. string.touch_screen_instructions);
        m_testParam1 = "#00c100";
        m_testParam2 = "#33cccc";
        m_testParam3 = 10; //percentage of the screen to cover
        m_testParam4 = "true";
        m_testAskTitle = this.getString(R.string.touch_screen_header);
        m_testTimeout = 10;
    }

    static public float getX(){
        return x;
    }

    static public float getY(){
        return y;
    }
    @Override
    public void OverrideTestDefaultParams(JSONObject jsonTestParams)
    {
        // The base class handles the shared keys; only the two extra keys that this test adds are
        // read here.
        super.OverrideTestDefaultParams(jsonTestParams);

        initTestKey("testParam03", jsonTestParams);
        initTestKey("testParam04",jsonTestParams);
    }

    public void OverrideTexts(){
        // If either key is missing, the exception is swallowed and the layout keeps its own text.
        try {
            TextView txtHeader = (TextView)findViewById(R.id.touch_screen_header);
            txtHeader.setText(m_jsonTestParams.getString("testTitle"));

            txtHeader = (TextView)findViewById(R.id.touch_screen_instructions);
            txtHeader.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
        }
    }

    @Override
    public void internalOnPause(){
        // Stops the timer and the receiver when the activity leaves the foreground, but reports no
        // result.
        cleanUp();
    }

    @Override
    public void internalOnTestCancel() {
        cleanUp();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));

        finish();
    }

    @Override
    public void internalOnTestSkip() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(DiagnosticsResultBuilder.Results.SKIPPED)
            .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));

        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject testParams) {
        try{
            InitTestDefaultParams();
            bUserTouched = false;
            m_bIsOnPauseCalledAfterTestDone = false;

            // Defaults are set first so that the JSON only overrides keys it actually contains.
            OverrideTestDefaultParams(testParams);
            OverrideTexts();

            // Returns before any timer exists, so no timeout can fire after the CANCELED result.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
            {
            	finishHardwareIsntAvailable();

            	return;
            }

            timer = Executors.newSingleThreadScheduledExecutor();
            timerHandler =
                timer.schedule(testTimer,
                                m_jsonTestParams.getInt("timeout"),
                                TimeUnit.SECONDS);

            // Both calls need "#RRGGBB"; a shorter string throws, and the outer catch then skips
            // the receiver registration and the area reset.
            m_colorOfBrushRGB = hex2Rgb(m_jsonTestParams.getString("testParam02"));
            m_colorOfBrush = Color.parseColor(m_jsonTestParams.getString("testParam02"));

            localBroadcastManager.registerReceiver(panelColoringDone, new IntentFilter("touchScreenTestResults"));

            area = 0;
            filled_area = 0;
        }
        catch (Exception ex){}

        //check percentage to cover the screen
        try {
            // A missing or non-integer testParam03 falls back to 10.
            brush_percentages = m_jsonTestParams.getInt("testParam03");
        } catch (Exception e) {
            brush_percentages = 10;
        }
        // For 10% the divisor is 400 - (100 + 2500/100) = 275; for 100% it is 50, which gives a
        // larger brush. At 120% it reaches 0, so the division below throws and the catch leaves
        // the earlier values in place.
        int brushDivisor = 400 - (100 + ((brush_percentages) * 250) / 100);

        try {
            //CALCULATE TEST AREA
            this.getScreenDimensions(this);

            //CALCULATE PENCIL SIZES AND THE NUMBER OF TOUCHES MINIMIM
            m_brushSize = (screenWidth * 10 + screenHeight * 10) / brushDivisor;
            // m_brushSize is used as a radius. On a 1080x1920 screen, 30000/275 = 109, so
            // circle_area ≈ 37325 and numOfMinToutch = 2073600/37325 ≈ 55.
            circle_area = m_brushSize * m_brushSize * Math.PI;
            numOfMinToutch = (int) (area / circle_area);
        }
        catch (Exception ex){}
    }

    @Override
    public void internalTestDone(boolean success, boolean isTimeout) {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();

        if (success)
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.PASS)
                .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        }
        else
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.FAIL)
                .reason(isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    private void cleanUp()
    {
        //Cancel the timeout timer
        try
        {
            if (timerHandler != null) {
                timerHandler.cancel(true);
            }
        }
        catch (Exception e)
        {
        	LogUtil.logError("[TouchScreenTestActivity] (onTouchEvent) Exception: " + e);
        }

        Intent intent = new Intent("cancelThread");
        localBroadcastManager.sendBroadcast(intent);

        try
        	{ localBroadcastManager.unregisterReceiver(panelColoringDone); }
        catch(Exception e) { }

        if (timer != null)
            timer.shutdownNow();
    }

    private void finishHardwareIsntAvailable()
    {
    	m_bIsOnPauseCalledAfterTestDone = true;

    	cleanUp();

        if (mDiagnosticsProxy != null)
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available"));
        }

        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //must request at this point - cannot request Feature below -
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.touch_screen);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        TextView titleText = (TextView)findViewById(R.id.touch_screen_header);
        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        titleText.setTypeface(typeface);

        uncoverd_area = (TextView)findViewById(R.id.uncoverd_area);
        uncoverd_area.setTypeface(typeface);
        uncoverd_area.setTextColor(Color.BLACK);

        instance = this;
        background = findViewById(android.R.id.content);
        layoutTitle = (RelativeLayout)findViewById(R.id.title_layout);
        Point screensize = new Point();
        width = screensize.x;
        height = screensize.y;
        try {
            // Pretend the device has no permanent menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            // If the private field does not exist on this platform version, the exception is
            // ignored and the menu key setting stays as it is.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }
        ctx = getApplicationContext();
        // Signals readiness only after all views and the broadcast manager are set.
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    public void update_text(String HowMuchCovered){
        // Posts to the main looper with no delay, so callers on any thread can update the
        // TextView; the text shows the value followed by "%".
        new Handler(Looper.getMainLooper()).postDelayed(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                // update TextView here!
                uncoverd_area.setText(HowMuchCovered + "%");
            }
        }, 0);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {

        x = event.getX();
        y = event.getY()-10;
        if(!bUserTouched) {
            layoutTitle.setBackground(getResources().getDrawable(R.drawable.border_transparent));
        }
        bUserTouched = true;
        return true;
    }

    private void getScreenDimensions(Context context)
    {
        Point screensize = Screen.getScreenSize(context);
        screenWidth = screensize.x;
        screenHeight = screensize.y;
        // The int product becomes the double area; for 1080x1920 that is 2073600.
        area = screenWidth * screenHeight;
    }

    /**
     * Parses "#RRGGBB" from character offsets 1–2, 3–4 and 5–6; the default "#33cccc" gives {51,
     * 204, 204}.
     */
    public static int[] hex2Rgb(String colorStr) {
        return new int[] {
                Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
                Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
                Integer.valueOf( colorStr.substring( 5, 7 ), 16 ) };
    }
}
