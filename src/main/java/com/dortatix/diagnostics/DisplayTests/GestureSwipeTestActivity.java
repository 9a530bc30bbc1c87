/*
 * Runs a touchscreen swipe diagnostic. Once the first layout pass has placed the button bar,
 * onCreate builds a GestureDetector bounded by that bar's top and height and wraps it in a
 * GestureDetectorCompat. internalOnTestStart resets the static swipe flags, starts a timeout on
 * one single-thread scheduler and reads the per-direction and finish texts from the merged test
 * parameters. onTouchEvent passes every event to the detector and, once DoneTest returns true for
 * mSwipeArr, schedules a delayed pass on a second scheduler. Each result path runs cleanup,
 * reports to mDiagnosticsProxy and finishes the activity.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.DisplayTests.DisplayUtils.GestureDetector;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_FAILED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_PASSED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_SKIPPED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;

import androidx.core.view.GestureDetectorCompat;

import app.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GestureSwipeTestActivity extends TestLibraryActivity implements DiagnosticsInterface
{
	public TextView mTextStatus;
	/**
	 * Counter advanced by SetSwipeText and reset to 0 at every test start; static, so it is shared
	 * by all instances.
	 */
	public static int switcherIndex = 0;
	public GestureDetectorCompat mDetector;
	/**
	 * Static timeout scheduler, created in internalOnTestStart and shut down and set to null by
	 * cleanup.
	 */
	public static ScheduledExecutorService timer = null;
	public static ScheduledExecutorService successTimer = null;
	/**
	 * Used with one second added, so the pass is reported 3 + 1 = 4 seconds after the swipes
	 * complete.
	 */
	public final int m_timeToCloseTestAfterSuccess = 3;  // in seconds
	public GestureDetector m_gd = null;
	/**
	 * Four flags, allocated at each test start, that are handed to DoneTest on every touch event.
	 */
	public static boolean mSwipeArr[];
    /**
     * Allocated and cleared together with mSwipeArr at each test start.
     */
    public static boolean temp[];

	/**
	 * Texts split from testParam01 on '|'; the four-message default yields four entries.
	 */
	public static String[] swiped_directions;
    public static String finish;
    /**
     * Set to true at test start and cleared by the first completed check, so the success runnable
     * is scheduled only once.
     */
    public boolean m_closeTest;
    public TextView header;
    public LinearLayout layoutBtns;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView)findViewById(R.id.generic_text_header);
        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeface);        
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		layoutBtns = (LinearLayout) findViewById(R.id.layout_skip);

        try
        {
        	ImageView resIcon = (ImageView)findViewById(R.id.generic_icon);
        	resIcon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").createPictureDrawable());
        	resIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);        	
        }
        catch(Exception e)
        {
            LogUtil.logError("[GestureSwipeTestActivity] (onCreate) Exception: " + e);
        }

        try
        {
            ImageView backgroundImg = (ImageView)findViewById(R.id.generic_image_full);
            backgroundImg.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("displayswip.svg").createPictureDrawable());
            backgroundImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch (Exception e)
        {
            LogUtil.logError("[GestureSwipeTestActivity] (onCreate) failed to get resources exception: " + e);
        }

        // The gesture area depends on the button bar's position, so wait for the first layout pass
        ViewTreeObserver vto = layoutBtns.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener()
        {
        	@Override
        	public void onGlobalLayout()
        	{
        		// The bar's top and height are only meaningful after layout, which is why the
        		// detector is built in this callback and not directly in onCreate.
        		m_gd = new GestureDetector(GestureSwipeTestActivity.this, layoutBtns.getTop(), layoutBtns.getHeight());
        		mDetector = new GestureDetectorCompat(GestureSwipeTestActivity.this, m_gd);
        		// Removing the listener keeps the detector from being rebuilt on later layout
        		// passes, which would throw away any gesture state already recorded in m_gd.
        		layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);        		
        	}
        });

		// Readiness is reported before the touchscreen check, so a device without one still
		// signals ready and then reports CANCELED.
		mDiagnosticsProxy.ready();

        if ( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        	finishHardwareIsntAvailable();
    }
    
    @Override
    public void InitTestDefaultParams()
    {
    	super.InitTestDefaultParams();
    	// Starts from an empty object; internalOnTestStart then calls OverrideTestDefaultParams to
    	// fill it.
    	m_jsonTestParams = new JSONObject();
    	m_testTitleStr = getString(R.string.gesture_swipe_header);
		m_testInsturcionsStr = getString(R.string.gestrue_swipe_instructions);
		// Timeout in seconds; the same 30 is the fallback used when scheduling fails.
		m_testTimeout = 30;
		m_testParam1 = "Successfully swiped left.|Successfully swiped right.|Successfully swiped up.|Successfully swiped down.";
		m_testParam2 = "Finished swiping all directions successfully.";
    }
    
    @Override
	public void internalOnTestStart(JSONObject jsonParams)
	{
		// The order matters: defaults first, then the caller's overrides, then the texts, so that
		// OverrideTexts reads the merged values.
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonParams); 
		OverrideTexts();

    	m_bIsOnPauseCalledAfterTestDone = false;
    	m_closeTest = true;
    	    	
    	switcherIndex = 0;
    	
    	// Fresh executors on every start, because cleanup shuts the previous ones down and sets
    	// them to null.
    	timer = Executors.newSingleThreadScheduledExecutor();
    	successTimer = Executors.newSingleThreadScheduledExecutor();
    	mSwipeArr = new boolean[4];
    	temp = new boolean[4];
    	
    	for(int i = 0; i < mSwipeArr.length; i++)
    	{
    		temp[i] = false;
    		mSwipeArr[i] = false;
    	}
    	
		try
		{
			// If you need execute something after the amount of time
			// specified. This is a scheduler like a setTimeout .
			timer.schedule(testTimerRunnable, 
					m_jsonTestParams.getInt("timeout"), 
					TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			// Used when "timeout" is missing or not an int, with the same 30 seconds as the
			// default.
			timer.schedule(testTimerRunnable, 30, TimeUnit.SECONDS);
			LogUtil.logError("[GestureSwipeTestActivity] (internalOnTestStart) exception: " +e);
		}
		
		try
		{
			String str_swiped_directions = m_jsonTestParams.getString("testParam01");
			// If the key is missing, the exception leaves swiped_directions holding whatever it
			// held before.
			swiped_directions = str_swiped_directions.split("\\|");
		}
		catch(Exception e)
		{
			LogUtil.logError("[GestureSwipeTestActivity] (internalOnTestStart) swiped_directions exception: " +e);
		}
		
		try
		{
			finish = m_jsonTestParams.getString("testParam02");
		}
		catch(Exception e)
		{
			// Same text as the m_testParam2 default.
			finish = "Finished swiping all directions successfully.";
			LogUtil.logError("[GestureSwipeTestActivity] (internalOnTestStart) finish exception: " +e);
		}
		
	}
    
    /**
     * Reports a failure with the timeout flag set, which internalTestDone turns into
     * TEST_TIMEOUT_REASON.
     */
    public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			TestDone(false, true);
		}
	};
		
	public final Runnable testSuccessRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			TestDone(true, false);
		}
	};
    
    @Override
	public boolean onTouchEvent(MotionEvent event)
    {
        // The detector forwards recognised gestures to m_gd, and DoneTest is checked again after
        // every single event.
        mDetector.onTouchEvent(event);
        if(m_gd.DoneTest(mSwipeArr))
    	{
    		if (m_closeTest)
    		{
    			m_closeTest = false;
    			successTimer.schedule(testSuccessRunnable, m_timeToCloseTestAfterSuccess + 1, TimeUnit.SECONDS);
    		}
    	}
        // Returning false leaves the event unconsumed.
        return false;
    }

    
    private void finishHardwareIsntAvailable()
    {
    	cleanup();
		if(mDiagnosticsProxy != null)
		{
    		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
    			.result(Results.CANCELED)
    			.reason("Hardware isn't available"));
		}

        GestureSwipeTestActivity.this.finish();
    }

    /**
     * Builds a fade-in from alpha 0 to 1. Indexes 0 to 3 set a 750 ms duration; from 4 onward the
     * animation keeps its default duration. switcherIndex is advanced in every case.
     */
    public static void SetSwipeText(String txt)
    {	
    	Animation anim = new AlphaAnimation(0.0f, 1.0f);
    	
    	if(switcherIndex == 0)
    		anim.setDuration(750); //You can manage the blinking time with this parameter
    	else if(switcherIndex == 1)
    		anim.setDuration(750); //You can manage the blinking time with this parameter
    	else if(switcherIndex == 2)
    		anim.setDuration(750); //You can manage the blinking time with this parameter
    	else if(switcherIndex == 3)
    		anim.setDuration(750); //You can manage the blinking time with this parameter
	
    	switcherIndex++;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return true;
	}

	@Override
	public void internalOnTestSkip()
	{
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
			.result(Results.SKIPPED)
			.reason(TEST_SKIPPED_REASON));

		GestureSwipeTestActivity.this.finish();
	}

	@Override
	public void internalOnTestCancel()
	{
		m_bIsOnPauseCalledAfterTestDone = true;

		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
			.result(Results.ABORTED)
			.reason(m_cancelMsg));

		GestureSwipeTestActivity.this.finish();
	}

	@Override
	public void internalTestDone(boolean testResult, boolean timeout)
	{
		m_bIsOnPauseCalledAfterTestDone = true;

		cleanup();
		if(testResult)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(Results.PASS)
				.reason(TEST_PASSED_REASON));
		}
		else
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(Results.FAIL)
				.reason(timeout? TEST_TIMEOUT_REASON : TEST_FAILED_REASON ));
		
		GestureSwipeTestActivity.this.finish();
	}
	
	/**
	 * shutdownNow drops any pending timeout or success runnable, and setting the fields to null
	 * makes a second cleanup a no-op.
	 */
	private void cleanup()
	{
		if(successTimer != null)
		{
			successTimer.shutdownNow();
			successTimer = null;
		}
		
		if(timer != null)
		{
			timer.shutdownNow();
			timer = null;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if(GestureDetector.t != null)
			GestureDetector.t.cancel();
		// Static message that internalOnTestCancel passes as the ABORTED reason.
		GestureSwipeTestActivity.m_cancelMsg = "Back key pressed";
		GestureSwipeTestActivity.this.onTestCancel();
	}
	
	/**
	 * If either key is missing, the catch fills only those views that are still empty. A title set
	 * from "testTitle" before "testInstructions" failed therefore stays in place.
	 */
	public void OverrideTexts()
	{
		try
		{
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		}
		catch (Exception e)
		{
			if (header.getText().equals(""))
			{
				header.setText(m_testTitleStr);
			}
			
			if (mTextStatus.getText().equals(""))
			{
				mTextStatus.setText(m_testInsturcionsStr);
			}
			
			LogUtil.logError("[GestureSwipeTestActivity] (OverrideTexts) exception: " + e);
		}
	}	
}
