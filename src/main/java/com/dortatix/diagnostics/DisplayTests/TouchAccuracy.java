/*
 * Runs a touch-accuracy check: a bullseye image jumps to random screen positions, and each tap is
 * scored by how close it lands to the image. The scores add up into a sum that is divided by the
 * number of scored taps at the end. The mean is compared with a threshold and reported through
 * mDiagnosticsProxy as pass or fail. onCreate finds the views and picks the first position, and
 * onWindowFocusChanged sizes the hit zones from the drawn image. internalOnTestStart loads
 * parameters, schedules the timeout and shows the instruction toast. Every exit path goes through
 * cleanUp, which stops vibration, the toast and the timer.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import lib.graphics.svg.SvgResource;
import app.logging.LogUtil;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TouchAccuracy extends com.dortatix.diagnostics.TestLibraryActivity implements DiagnosticsInterface{

    /**
     * Coordinates of the latest ACTION_DOWN, set in onTouchEvent just before add_average reads
     * them.
     */
    public float touch_x;
    public float touch_y;
    /**
     * Screen size from the last getscreenwidth_height call, used to size the scoring rings outside
     * the image.
     */
    public float screen_width;
    public float screen_hight;

    /**
     * Image bounds relative to the image's top-left corner (x, y). internalOnTestStart sets fixed
     * values, and onWindowFocusChanged sets them from the measured image whenever it runs.
     */
    public float left_x;
    public float right_x;
    public float up_y;
    public float down_y;

    /**
     * Inner zone worth 100 points; the rest of the image is worth 90.
     */
    public float x_left_middle;
    public float x_right_middle;
    public float y_up_middle;
    public float y_down_middle;

    public FrameLayout container;
    /**
     * Running sum of points, not a mean; onTouchEvent divides it by targets-1 at the end.
     */
    public float average;
    public Random r;

    public RelativeLayout layoutBtns;

    public Toast toast;
    public ImageView iconImg;
    /**
     * x and y are the image's current top-left position; width and height are the image size plus
     * margins, and stay 0 until onWindowFocusChanged measures the image.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    public String toastParams;

    public Vibrator v;
    /**
     * Static, so the timer and context are reachable from the anonymous listeners and runnables.
     */
    public static ScheduledExecutorService timer;
    public static Context ctx;
    ////////
    // TEST PARAMS
    /////////
    public int amount_of_targets;
    /**
     * Keeps the starting count, because amount_of_targets is decremented on every touch.
     */
    public int targets;
    /**
     * Minimum mean score needed to pass, on a scale where a centre hit is 100.
     */
    public float threshold;

    public boolean vibrate = false;

    /////////
    // when smaller than a full screen, need to keep track of the top button bar height
    public int nSkipButtonDeadZone;

    /**
     * Width of each of 8 scoring rings between an image edge and the matching screen edge,
     * recomputed on every miss.
     */
    public float leftSpace=0;
    public float rightSpace=0;
    public float upSpace=0  ;
    public float downSpace =0;
    /**
     * True when the last scored touch hit the image; internalTestDone gives a final buzz only
     * then.
     */
    public boolean isLast;

    public Object m_testParam3;
    public Object m_testParam5;
    public Object m_testParam6;

    /**
     * Set once a result is reported, so further touches cannot report a second time.
     */
    public boolean isTestDone = false;


    /////////////////////////////////////////////// Test's Common Methods /////////////////////////////////////////////////////////
    private void VibratePhone(Context ctx)
    {
        // The second assignment replaces the first with the static context's vibrator. The buzz is
        // cancelled after a 50 ms sleep on the calling thread, so it is cut short of the 100 ms
        // requested.
        try{
            v=(Vibrator)ctx.getSystemService(VIBRATOR_SERVICE);
            v=(Vibrator)TouchAccuracy.ctx.getSystemService(VIBRATOR_SERVICE);
            // Vibrate for 100 milliseconds

            v.vibrate(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LogUtil.logError("[TouchAccuracy] (VibratePhone) failed to sleep thread");

            }
            if (v!=null)
                v.cancel();
        }catch(Exception ex)
        {
            LogUtil.logError("[TouchAccuracy] (VibratePhone) failed to stop vibrate");

        }
    }

    /**
     * Each step has its own try, so a failure in one does not skip the others. shutdownNow drops
     * the pending timeout so it cannot fire after the activity finishes.
     */
    private void cleanUp() {
        isTestDone = true;
        try {
            if (v != null)
                v.cancel();
        }catch(Exception ex)
        {
            LogUtil.logError("[TouchAccuracy] (Cleanup) failed to stop vibration");

        }
        try {
            if (toast != null) {
                toast.cancel();
            }
            }
            catch(Exception ex){
                LogUtil.logError("[TouchAccuracy] (Cleanup) failed to cancel toast");

            }

        try {
            if(timer!=null) {
                timer.shutdownNow();
            }
        }catch(Exception ex)
        {
            LogUtil.logError("[TouchAccuracy] (Cleanup) failed to shutdown timer");

        }
    }


    /**
     * Reports CANCELED only when a proxy is attached, then closes the activity.
     */
    private void finishHardwareIsntAvailable()
    {
        isTestDone = true;
        cleanUp();
        if (mDiagnosticsProxy!=null) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
        }
        finish();

    }

    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();
        // internalOnTestStart does not use these fields; it reads m_jsonTestParams and falls back
        // to its own literals when a key is missing.
        m_testParam1= getString(R.string.touch_accuracy_toast);;
        m_testParam2= "true";             // Vibrate
        m_testParam3= 500;                // How many touches?
        m_testParam5= 90;                 // Threshold
        m_testTimeout = 2000;             // Timeout
        m_testParam6= "#FFFFFF";          // Background Color
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject jsonTestParams)
    {
        super.OverrideTestDefaultParams(jsonTestParams);
        // Besides what the base class handles, only keys 03, 05 and 06 are taken from the incoming
        // JSON.
        initTestKey("testParam03", jsonTestParams);
        initTestKey("testParam06", jsonTestParams);
        initTestKey("testParam05", jsonTestParams);
    }


    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);

        // A fresh single-thread executor per start; it holds only the timeout task.
        timer = Executors.newSingleThreadScheduledExecutor();
        touch_x=0;
        touch_y=0;
        average=0;
        leftSpace=0;
        rightSpace=0;
        upSpace =0  ;
        downSpace=0;
        m_bIsOnPauseCalledAfterTestDone = false;

        try {
            toastParams = m_jsonTestParams.getString("testParam01");
        }catch(Exception e){
            toastParams = getString(R.string.touch_accuracy_toast);;

        }
        try {
            // The delay unit is seconds, so the fallback waits 2000 seconds.
            timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }catch(Exception e){
            timer.schedule(timeout, 2000, TimeUnit.SECONDS);
        }

        try {
            amount_of_targets = m_jsonTestParams.getInt("testParam03");
        }catch(Exception e){
            amount_of_targets = 5;

        }
        try {
            vibrate = m_jsonTestParams.getBoolean("testParam02");
        }catch(Exception e){
            vibrate = true;
        }

        try {
            threshold = m_jsonTestParams.getInt("testParam05");
        }catch(Exception e){
            threshold = 90;
        }

        // With the fallback of 5, four touches are scored and the fifth ends the test.
        targets=amount_of_targets;

        String storeColor="#FFFFFF"; // white is default
        try {
            storeColor = m_jsonTestParams.getString("testParam06");
        }catch(Exception e){

        }

        // Waits for the toolbar's layout so the toast offset uses its real top and height; the
        // listener removes itself so the toast appears once.
        ViewTreeObserver vto = layoutBtns.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toast = Toast.makeText(ctx, toastParams, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, layoutBtns.getTop()-layoutBtns.getHeight());
                toast.show();

                ViewTreeObserver obs = layoutBtns.getViewTreeObserver();

                obs.removeOnGlobalLayoutListener(this);


            }
        });

        try {
            if (container == null) {
                container = (FrameLayout) findViewById(R.id.container);
            }
            // Color.parseColor throws on a malformed string; that is caught and logged, and the
            // existing background stays.
            int color = Color.parseColor(storeColor);
            container.setBackgroundColor(color);
        } catch (Exception e) {
            LogUtil.logError("[TouchAccuracy] (internalOnTestStart) failed to get background color " + e);
        }

        up_y = 100;
        left_x = 10;
        down_y = 390;
        right_x = 265;
        x_left_middle = 95;
        x_right_middle = 185;
        y_up_middle = 185;
        y_down_middle = 275;
    }

    @Override
    public void internalOnTestSkip() {
        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();

    }

    @Override
    public void internalOnTestCancel() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();

    }

    @Override
    public void internalTestDone(boolean isPass, boolean isTimeout)
    {
        if (isLast && vibrate)
            VibratePhone(ctx);
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();

        if (isPass)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        // finish the activity
        ((TouchAccuracy)ctx).finish();
    }

    public final Runnable timeout = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {

            // Reports a failure flagged as a timeout.
            TestDone(false, true);
        }};

    /////////////////////////////////////////////// Test's Specific Methods /////////////////////////////////////////////////////////

    public void add_average() {

        // Hit test against the image's absolute bounds. Example: image at (200,300), 200 px wide
        // and tall, with the inner zone at 50..150; a touch at (250,350) falls inside the inner
        // zone and earns 100.
        if (touch_x >= left_x+x && touch_x <= right_x+x&& touch_y >= up_y+y && touch_y <= down_y+y) {
            if (touch_x >= x_left_middle+x && touch_x <= x_right_middle+x && touch_y >= y_up_middle+y && touch_y <= y_down_middle+y) {
                average += 100;
                LogUtil.logDebug("middle of image");
            } else {
                average += 90;
                LogUtil.logDebug("in image");

            }
            if (vibrate)
                VibratePhone(ctx);
            isLast=true;
        } else {
            isLast=false;
            // On a miss, the gap to each screen edge is split into 8 rings. The loop grows the box
            // one ring per step, and the first box holding the touch earns (8-i)*10 points.
            // Example: image left edge at 200 gives 25 px rings; a touch 60 px left of the image
            // first fits at i=3 (75 px) and earns 50. i=0 is the image itself, so a miss earns at
            // most 70.
            leftSpace = (float) (x+left_x)/8;
            rightSpace = (float) (screen_width -(x+right_x))/8;
            upSpace = (float) (y+up_y)/8;
            downSpace = (float) (screen_hight -(y+down_y))/8;

            for (int i =0; i<=8;i++) {
                if (touch_x >= (float) ((x + left_x) - (i * leftSpace)) && touch_x <= (float)((x + right_x) + (i * rightSpace)) && touch_y >= (float)((y + up_y) - (i * upSpace)) && touch_y <= (float)((y + down_y) + (i * downSpace))) {
                    average += ((8-i)*10);
                    break;
                }
            }

            LogUtil.logDebug("out of image");

        }
        // After each scored touch the image moves to a new random position.
        getscreenwidth_height();
        iconImg.setX(x);
        iconImg.setY(y);
        iconImg.setVisibility(View.VISIBLE);
    }

    public void getscreenwidth_height() {

        // While width is 0 the image is unmeasured, so fixed margins are used, with Math.max
        // keeping the bound positive. Example otherwise: a 1080 px wide screen and width 220 give
        // a bound of 776, so x falls in 100..875.
        Point size = Screen.getScreenSize(this);
        if (width == 0) {
            x = r.nextInt(Math.max(size.x-365,78))+(100);
            y = r.nextInt(Math.max(size.y-400-nSkipButtonDeadZone,108))+(100);
        }else{
            x = r.nextInt(size.x-width-84)+(100);
            y = r.nextInt(size.y-height-84-nSkipButtonDeadZone)+(100);
        }
        screen_width = size.x;
        screen_hight = size.y;
    }

    public boolean istablet ()
    {
        boolean istablet=false;
        // Large and xlarge screen-size buckets both count as a tablet.
        if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            istablet=true;
        return istablet;
    }

    ////////////////////////////////////////////// Built-In Methods  ////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        cleanUp();
        // The message is set before onTestCancel so internalOnTestCancel can report it as the
        // abort reason.
        m_cancelMsg= "Back key pressed";
        onTestCancel();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            LogUtil.logError("[TouchAccuracy] " + " failed to request FEATURE_NO_TITLE" + e);
        }


        setContentView(R.layout.activity_touch_accuracy);

        // Stored statically for the toast, the vibrator and the finish call in internalTestDone.
        ctx=this;

        layoutBtns=(RelativeLayout) findViewById(R.id.layout_toolbar);

        ViewTreeObserver vto = layoutBtns.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Toolbar height plus 40 px is taken off the vertical range in
                // getscreenwidth_height, keeping the image out from under the toolbar.
                nSkipButtonDeadZone = layoutBtns.getHeight() + 40;
                ViewTreeObserver obs = layoutBtns.getViewTreeObserver();

                obs.removeOnGlobalLayoutListener(this);
            }
        });

        mDiagnosticsProxy.ready();

        // Without a touchscreen the test ends as CANCELED.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            finishHardwareIsntAvailable();
        }

        container = (FrameLayout) findViewById(R.id.container);

        r = new Random();

        getscreenwidth_height();

        iconImg = (ImageView) findViewById(R.id.bullseye);
        try {
            iconImg = (ImageView) findViewById(R.id.bullseye);
            SvgResource sr = m_ResourceLoader.GetSVGResourceFromDevice("bullseye.svg");
            iconImg.setImageDrawable(sr.createPictureDrawable());

        } catch (Exception e) {
            LogUtil.logError("[TouchAccuracy] failed to get svg "+e);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getActionMasked();
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                // Pre-decrement means N targets give N-1 scored touches, and the Nth touch ends
                // the test. Example: N=5 with scores 100, 90, 70 and 100 gives 360/4 = 90, which
                // passes a threshold of 90.
                if (--amount_of_targets > 0) {
                    touch_x = event.getX();
                    touch_y = event.getY();
                    add_average();
                }else{
                    float finalAverage = average/(targets-1);
                    LogUtil.logDebug("average = "+finalAverage);
                    if (!isTestDone) {
                        isTestDone=true;
                        internalTestDone((finalAverage>=threshold)?true:false,false);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The extra 20 and 80 px act as margins in the random placement. The inner zone spans the
        // middle half on each axis; for a 200 px image it is 50..150.
        width=iconImg.getWidth()+20;
        height=iconImg.getHeight()+80;
        left_x=0;
        right_x=iconImg.getWidth();
        up_y =0;
        down_y=iconImg.getHeight();
        x_left_middle=right_x/4;
        x_right_middle=x_left_middle*3;
        y_up_middle =down_y/4;
        y_down_middle=y_up_middle*3;

        iconImg.setVisibility(View.VISIBLE);
        iconImg.setX(x);
        iconImg.setY(y);
        // Software rendering is used because the SVG is set as a picture drawable.
        iconImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so no menu is filled in.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }


}
