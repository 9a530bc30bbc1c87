/*
 * Runs the pinch-zoom diagnostic. onCreate loads the icons and marker views, signals readiness and
 * cancels the test if there is no touchscreen. Each touch is forwarded to ZoomImageView's shared
 * scale detector. internalOnTestStart resets two pinch flags, registers the "doneZoom" receiver
 * and schedules a failure on timerFail after the timeout. When "doneZoom" arrives while both flags
 * are set, the done marker fades in and timerSucees reports a pass two seconds later.
 * SetSizeMarkerText fills the gesture labels. Every way the test ends calls cleanup, reports
 * through mDiagnosticsProxy and finishes.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.DisplayTests.DisplayUtils.ZoomImageView;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.LogUtil;
import lib.graphics.svg.SvgResource;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ZoomTestActivity
    extends
        TestLibraryActivity
    implements
        DiagnosticsInterface
{
    public LocalBroadcastManager localBroadcastManager;
    static public ScheduledExecutorService timerFail;
    static public ScheduledExecutorService timerSucees;
    public static TextView m_sizeMarkerTextDone;
    public static TextView m_sizeMarkerTextIn;
    public static TextView m_sizeMarkerTextOut;
    /**
     * Holds one flag per pinch gesture; it is reallocated with two entries at each start, and the
     * pass check needs all of them true.
     */
    public static boolean[] mDonePinching;
    public static boolean bDoneTest = false;
    public String mDoneMsg = "Pinching Done Successfully";

	/**
	 * Returns false at the first unset flag and true otherwise, so {true, false} gives false and
	 * an empty array gives true.
	 */
	private boolean DoneTest(boolean[] DonePinching)
	{
		boolean b = false;
		for (int i = 0; i < DonePinching.length; i++)
	        if (DonePinching[i] == false) return b;
		b = true;
	    return b;
	}

    public final Runnable testTimerSuccess = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // internalTestDone reads the second argument only on failure, so this reports PASS.
            TestDone(true,true);
        }
    };

    /**
     * Static so that other code can call it without an instance. Label text comes from testParam01
     * for zoom in and testParam02 for zoom out, and blank labels replace them if either key cannot
     * be read.
     */
    public static void SetSizeMarkerText(boolean bIsZoomIn)
    {
        String strZoomIn;
        String strZoomOut;

        try 
        {
        	strZoomIn = m_jsonTestParams.getString("testParam01");
            strZoomOut = m_jsonTestParams.getString("testParam02");
        }
    	catch (Exception e)
        {
    		LogUtil.logError("[ZoomTestActivity] (SetSizeMarkerText) Exception: " + e);
            strZoomIn = "";
            strZoomOut = "";
        }

        Animation fadeIn = new AlphaAnimation(0, 1);

        // Both gestures fill the Out view first and then the In view. For example, zooming out
        // first puts the zoom-out label in Out, and a following zoom in puts the zoom-in label in
        // In.
        if (bIsZoomIn == true)
        {
            if (m_sizeMarkerTextOut.getText().equals(""))
            {
                m_sizeMarkerTextOut.setText(strZoomIn);
                m_sizeMarkerTextOut.startAnimation(fadeIn);
            }
            else
            {
                m_sizeMarkerTextIn.setText(strZoomIn);
                m_sizeMarkerTextIn.startAnimation(fadeIn);
            }
        }
        else
        {
            if (m_sizeMarkerTextOut.getText().equals(""))
            {
                m_sizeMarkerTextOut.setText(strZoomOut);
                m_sizeMarkerTextOut.startAnimation(fadeIn);
            }
            else
            {
                m_sizeMarkerTextIn.setText(strZoomOut);
                m_sizeMarkerTextIn.startAnimation(fadeIn);
            }
        }
     
        fadeIn.setDuration(750);
    }

    // Once both pinch gestures are done, fade in the done marker and pass the test shortly after
	final public BroadcastReceiver doneZoom = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DoneTest(mDonePinching) == true)
			{
				// The two-second delay lets the 750 ms fade of the done marker finish before the
				// activity reports and closes.
				bDoneTest = true;
				
	        	Animation fadeIn = new AlphaAnimation(0, 1);
	            fadeIn.setDuration(750);
	            m_sizeMarkerTextDone.startAnimation(fadeIn);

		        timerSucees.schedule(testTimerSuccess, 2, TimeUnit.SECONDS);
			}
		}
	};

    @Override
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
    
    @Override
    public void InitTestDefaultParams()
    {
	    // Default timeout is 30, which matches the fallback used in internalOnTestStart.
	    super.InitTestDefaultParams();

	    m_testTitleStr = this.getString(R.string.zoom_header);
	    m_testInsturcionsStr = this.getString(R. string.zoom_test_instructions);
	    m_testParam1 = "Zoom in gesture detected";
	    m_testParam2 = "Zoom out gesture detected";
	    m_testTimeout = 30;
    }

    public void OverrideTexts(){
        // Missing keys are logged and the layout text stays.
        try {
        	TextView txtHeader = (TextView)findViewById(R.id.zoom_header);
        	txtHeader.setText(m_jsonTestParams.getString("testTitle"));

        	txtHeader = (TextView)findViewById(R.id.zoom_instruction);
        	txtHeader.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
    		LogUtil.logError("[ZoomTestActivity] (OverrideTexts) Exception: " + e);
        }
    }
    
    @Override
    public void internalOnTestCancel() {
    	// The flag is set before cleanup so that the pause which follows finish is treated as part
    	// of ending the test.
    	m_bIsOnPauseCalledAfterTestDone = true;

        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(DiagnosticsResultBuilder.Results.ABORTED)
            .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(DiagnosticsResultBuilder.Results.SKIPPED)
            .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject testParams)
    {
    	InitTestDefaultParams();
    	OverrideTestDefaultParams(testParams);
    	OverrideTexts();
    	
    	mDoneMsg = "Pinching Done Successfully";
    	// optString returns "" for a missing key, so only a non-empty testParam03 replaces the
    	// default message.
    	if(testParams.optString("testParam03").length() != 0)
    		mDoneMsg = testParams.optString("testParam03");

        m_bIsOnPauseCalledAfterTestDone = false;
        // A fresh flag array and bDoneTest reset every start, so results from an earlier run
        // cannot pass this one.
        localBroadcastManager.registerReceiver(doneZoom, new IntentFilter("doneZoom"));
        mDonePinching = new boolean[2];
        bDoneTest = false;
        
        Arrays.fill(mDonePinching, false);
        
        // Separate executors keep the delayed pass and the timeout failure independent; cleanup
        // shuts down both, which drops whichever is still pending.
        timerSucees = Executors.newSingleThreadScheduledExecutor();
        timerFail = Executors.newSingleThreadScheduledExecutor();

        try
        {
            timerFail.schedule(testTimerFail, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            // A missing or non-integer timeout falls back to 30 seconds.
            timerFail.schedule(testTimerFail, 30, TimeUnit.SECONDS);
       		LogUtil.logError("[ZoomTestActivity] (internalOnTestStart) Exception: " + e);
        }
    }

    @Override
    public void internalTestDone(boolean success, boolean isTimeout) {
    	m_bIsOnPauseCalledAfterTestDone = true;

        cleanup();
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

    /**
     * Shuts down both executors, so a pass or fail still scheduled never runs. The receiver is
     * only unregistered once the broadcast manager exists.
     */
    private void cleanup() {
        if (timerSucees!=null)
            timerSucees.shutdownNow();
        if (timerFail!=null)
            timerFail.shutdownNow();
    	
    	if(localBroadcastManager!=null)
        	localBroadcastManager.unregisterReceiver(doneZoom);
    }
    
    public final Runnable testTimerFail = new MCERunnable(mThrowableHandler) {
	    @Override
        public void mce_run() {
            // Reports FAIL with the timeout reason.
            TestDone(false,true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_zoom);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        TextView titleText = (TextView)findViewById(R.id.zoom_header);
        m_sizeMarkerTextDone = (TextView)findViewById(R.id.sizeMarkerText);
        m_sizeMarkerTextIn = (TextView)findViewById(R.id.sizeMarkerTextIn);
        m_sizeMarkerTextOut = (TextView)findViewById(R.id.sizeMarkerTextOut);

        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        titleText.setTypeface(typeface);
        

        // A missing view or SVG asset is logged, and the icons keep whatever the layout provides.
        try
        {
            ImageView displayIcon = (ImageView)findViewById(R.id.displayIcon);
            com.dortatix.diagnostics.DisplayTests.DisplayUtils.ZoomImageView zoomIllustration = (com.dortatix.diagnostics.DisplayTests.DisplayUtils.ZoomImageView)findViewById(R.id.zoom_illustration);

            SvgResource displaySvgResource = m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg");
            SvgResource zoomSvgResource = m_ResourceLoader.GetSVGResourceFromDevice("displayzoom.svg");

            displayIcon.setImageDrawable(displaySvgResource.createPictureDrawable());
            zoomIllustration.setImageDrawable(zoomSvgResource.createPictureDrawable());

            // Supports svg rendering
            displayIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            zoomIllustration.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
	    catch (Exception e)
	    {
    		LogUtil.logError("[ZoomTestActivity] (onCreate) Exception: " + e);
	    }

        // Readiness is signalled before the touchscreen check, so a device without one sends ready
        // and then a CANCELED result.
        mDiagnosticsProxy.ready();
        
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        {   
        	finishHardwareIsntAvailable();
        }
    }

    private void finishHardwareIsntAvailable()
    {
        cleanup();

        if (mDiagnosticsProxy != null)
        {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.CANCELED)
                .reason("Hardware isn't available"));
        }

        finish();
    }
    
    @Override
    public void onTestCancelBackKey() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	// Hands every touch on the activity to the scale detector shared as a static on
    	// ZoomImageView, and always consumes the event.
    	com.dortatix.diagnostics.DisplayTests.DisplayUtils.ZoomImageView.mScaleDetector.onTouchEvent(event);

    	return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
