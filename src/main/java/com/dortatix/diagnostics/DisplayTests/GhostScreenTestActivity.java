/*
 * Runs a ghost-touch screen check: it passes only if nothing touches the screen before a countdown
 * ends. onCreate attaches one touch listener to two layouts and routes onTouchEvent to the same
 * decision, so a down, up or move event fails the test at once. internalOnTestStart schedules a
 * timeout on a static single-thread scheduler and starts a CountDownTimer of testParam01
 * milliseconds (10000 by default). The timer shows the remaining seconds and reports a pass when
 * it ends. Once isFinished is set, internalTestDone reports any result as a pass, and cleanup
 * stops both timers on every result path.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GhostScreenTestActivity extends TestLibraryActivity implements DiagnosticsInterface
{
	public CountDownTimer countDownTimer;
	public static ScheduledExecutorService timer = null;
	
	public RelativeLayout rl;
	public TextView test_countdown_Timer;
	public TextView mTextStatus;
	/**
	 * Countdown length in milliseconds.
	 */
	public int count_timer;
	/**
	 * Set to this instance in onCreate and used by internalTestDone to finish the activity.
	 */
	public static Context ctx;
    public TextView header;
    public RelativeLayout rlInstructions;
    /**
     * Typed Object, so the int default is boxed; internalOnTestStart casts it back to int.
     */
    public Object m_testParam1;
	/**
	 * Set only by the countdown's onFinish; internalTestDone reads it to force a pass.
	 */
	public boolean isFinished = false;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView)findViewById(R.id.generic_text_header);
        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeface);
        mTextStatus = (TextView)findViewById(R.id.generic_text_instructions);
        ImageView backgroundImg = (ImageView)findViewById(R.id.generic_image_full);

        try
        {
        	ImageView resIcon = (ImageView)findViewById(R.id.generic_icon);
        	resIcon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").createPictureDrawable());
        	backgroundImg.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("ghostscreen.svg").createPictureDrawable());
        	resIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	backgroundImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch(Exception e)
        {
        }

		rlInstructions = (RelativeLayout)findViewById(R.id.generic_linear_instructions);
		rl = (RelativeLayout)findViewById(R.id.layout_img);

		// Any touch on the screen fails the test; the touch is always consumed
		View.OnTouchListener touchListener = new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				onTouchDecision(event);
				// Returning true consumes the touch so it goes no further.
				return true;
			}
		};

		rl.setOnTouchListener(touchListener);
		rlInstructions.setOnTouchListener(touchListener);

		test_countdown_Timer = (TextView)findViewById(R.id.generic_countdown_timer);
		test_countdown_Timer.setVisibility(View.VISIBLE);
		test_countdown_Timer.setTextColor(Color.BLACK);
		
		ctx = this;

		mDiagnosticsProxy.ready();

		// Without a touchscreen the test reports CANCELED and closes.
		if ( !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        	finishHardwareIsntAvailable();
    }
    
    @Override
    public void InitTestDefaultParams()
    {
    	super.InitTestDefaultParams();
    	m_testTitleStr =  getString(R.string.ghost_screen_test_header);
		m_testInsturcionsStr = getString(R.string.ghost_screen_test_instructions);
    	m_testTimeout = 15;
    	// Milliseconds, because it becomes the CountDownTimer length.
    	m_testParam1 = 10000;
    }
    
    @Override
	public void internalOnTestStart(JSONObject jsonParams)
    {
    	InitTestDefaultParams();
		OverrideTestDefaultParams(jsonParams);
		OverrideTexts();
    	
    	// Cleared so an earlier back-key message is not reused.
    	m_cancelMsg = "";
    	timer = Executors.newSingleThreadScheduledExecutor();

    	try
    	{
    		// If you need execute something after the amount of time
		// specified. This is a scheduler like a setTimeout .
			timer.schedule(timeout,
					m_jsonTestParams.getInt("timeout"),
					TimeUnit.SECONDS);
    	}
    	catch (Exception e)
    	{
    		// Fallback used when "timeout" is missing or not an int.
    		timer.schedule(timeout, 15, TimeUnit.SECONDS);
    	}
    	
    	try
		{
			count_timer =  m_jsonTestParams.getInt("testParam01");
		}
		catch(Exception e)
		{
			count_timer = (int)m_testParam1; 
		}
    	// The extra 100 ms keeps the first tick from showing one second less than intended: 10000
    	// + 100 = 10100, and 10100 / 1000 = 10. Ticks fire every 1000 ms.
    	countDownTimer = new CountDownTimer(count_timer + 100, 1000)
    	{
    	     public void onTick(long millisUntilFinished)
    	     {
    	         // Integer division truncates, so 9400 ms shows as 9.
    	         test_countdown_Timer.setText(String.valueOf(millisUntilFinished/1000));
    	     }

    	     public void onFinish()
    	     {
    	    	 isFinished = true;
    	    	 test_countdown_Timer.setText("00:00:00");
    	    	 TestDone(true, false);
    	    	 GhostScreenTestActivity.this.finish();
    	     }
    	  }.start();
	}

	/**
	 * Reports a failure with the timeout flag; after the countdown has ended, internalTestDone
	 * reports it as a pass instead.
	 */
	public final Runnable timeout = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			TestDone(false, true);
		}
	};

	private void finishHardwareIsntAvailable()
	{
		cleanup();
		if(mDiagnosticsProxy != null)
		{
    		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
    			.result(Results.CANCELED)
    			.reason("Hardware isn't available"));
		}

		GhostScreenTestActivity.this.finish();
	}

	@Override
	public void onBackPressed()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	/**
	 * Down, up and move each fail the test without the timeout flag. Any other action, such as a
	 * cancel, returns false and changes nothing.
	 */
	private boolean onTouchDecision(MotionEvent event)
    {
        switch (event.getAction())
        {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_MOVE:
				TestDone(false, false);
	        	return true;
	        default:
	        return false; 
	    }
	}
        
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		// Touches that fall outside the two listened layouts arrive here and are judged the same
		// way.
		return onTouchDecision(event);
	}

	@Override
	public void internalOnTestSkip()
	{
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
			.result(Results.SKIPPED)
			.reason(TEST_SKIPPED_REASON));

		GhostScreenTestActivity.this.finish();
	}

	@Override
	public void internalOnTestCancel()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
			.result(Results.ABORTED)
			.reason(m_cancelMsg));

		GhostScreenTestActivity.this.finish();
	}

	@Override
	public void internalTestDone(boolean testResult, boolean timeout)
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		
		// A failure or timeout that arrives after the countdown has ended is still reported as a
		// pass.
		if(isFinished)
			testResult = true;
		
		cleanup();
		if(testResult)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(Results.PASS)
				.reason(TEST_PASSED_REASON));
		}
		else
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(Results.FAIL)
				.reason(timeout? TEST_TIMEOUT_REASON : TEST_FAILED_REASON));
		}

		((GhostScreenTestActivity)ctx).finish();
	}
	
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
		}
	}
	 
	@Override
	public void OverrideTestDefaultParams(final JSONObject jsonParams)
	{
		super.OverrideTestDefaultParams(jsonParams);
		// Passes testParam01 to initTestKey in addition to the base keys; internalOnTestStart
		// reads that key for the countdown length.
		initTestKey("testParam01", jsonParams);
	}	
	
	/**
	 * Cancelling the countdown stops a later onFinish from reporting a pass after another result
	 * has been sent. timer is not set to null, but calling shutdownNow again has no further
	 * effect.
	 */
	private void cleanup()
	{		
		if(timer != null)
			timer.shutdownNow();
		if(countDownTimer != null)
			countDownTimer.cancel();
	}
}
