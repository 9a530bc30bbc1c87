/*
 * Checks whether the device location setting is on and reports PASS or FAIL through
 * mDiagnosticsProxy. When a test starts with location off, internalOnTestStart tries to switch it
 * to high accuracy by writing Settings.Secure.LOCATION_MODE and records whether that write
 * succeeded. Three seconds later a scheduled task reads the mode again and passes if it is
 * anything but off. Every ending path calls cleanup, which stops the executors and sets location
 * back to off only when this test turned it on.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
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

public class GPS_STATUS extends TestLibraryActivity implements DiagnosticsInterface
{
	// a spinner to show
	public ProgressBar spinner;
	// a header to show
	public TextView header;
	// a text status to show
	public TextView mTextStatus;	
	// class context
	public static Context ctx = null;
	public static ScheduledExecutorService timer;
	/**
	 * Set only when this test switched location on successfully, so cleanup reverts only its own
	 * change.
	 */
	public boolean mIsLocationChangedDuringTest = false;
	// a thread for results check
	public static ScheduledExecutorService startGPSStatusCheck;	

		
	/**
	 * Returns true without adding items, and onOptionsItemSelected reports every selection as
	 * handled without acting on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        // set the base content view
        setContentView(R.layout.activity_diagnostics_generic_sec);
        
        // find header text view & change its font to SEGOEUI.TTF
        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face); 
        
        // get instruction view instance
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
        
        // find spinner loading instance
        spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        // change color of spinner @reason use the default orange color
        spinner.getIndeterminateDrawable().setColorFilter(0xffffac2b, PorterDuff.Mode.MULTIPLY);        
        spinner.setVisibility(View.GONE);
        
        // set diagnostics icon
        try {
    		ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
    		icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
    		// cause the icon to draw
    		icon.setLayerType(ImageView.LAYER_TYPE_SOFTWARE,null);
		}
        catch (Exception e) {
    		LogUtil.logError("[GPS_STATUS] (onCreate) failed to load resources Exception " + e);
		}
        
        ctx = this;
        
        mDiagnosticsProxy.ready();
	}

	/**
	 * Returns LOCATION_MODE_OFF when the setting is absent, so a missing value counts as disabled.
	 */
	public static int getLocationMode(Context context)
    {       
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
    }
	
	/**
	 * Returns whether the write succeeded. Any exception is logged and gives false, such as the
	 * SecurityException Android throws when the app may not write secure settings.
	 */
	private boolean changeLocationState(Context context , int mode)
	{
		boolean toRet = false;
		
		try
		{
			toRet = Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
		}
		catch(Exception e)
		{
			LogUtil.logError("[GPS_STATUS] (changeLocationState) failed to change location status " + e);
		}
		
		return toRet;
	}
	    
	/**
	 * Any mode other than off counts as enabled, so battery-saving and sensors-only modes also
	 * pass.
	 */
	public static boolean isLocationEnabled(Context context)
    {    
            return getLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF;
    }
	
	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = this.getString(R.string.GPS_test_header);
		m_testInsturcionsStr = this.getString(R.string.GPS_test_instructions);
	}
	
	/**
	 * When reading either JSON text fails, the default strings go only into views that are still
	 * empty.
	 */
	public void OverrideTexts()
    {
    	try {
    		header.setText(m_jsonTestParams.getString("testTitle"));
        	mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		}
    	
    	catch (Exception e) {
    		if(header.getText().equals(""))
    			header.setText(m_testTitleStr);
    		if(mTextStatus.getText().equals(""))
    			mTextStatus.setText(m_testInsturcionsStr);
		}
    }
	
	@Override
	public void internalOnTestCancel()
	{
		cleanup();
		
		mDiagnosticsProxy.done(
        new DiagnosticsResultBuilder().
        result(DiagnosticsResultBuilder.Results.ABORTED).
        reason(m_cancelMsg));
		this.finish();
	}
	
	@Override
	public void internalOnTestSkip()
	{
		cleanup();
		
		mDiagnosticsProxy.done(
        new DiagnosticsResultBuilder().
        result(DiagnosticsResultBuilder.Results.SKIPPED).
        reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        this.finish();	
	}
	
	public final Runnable startGPS = new MCERunnable(mThrowableHandler) {                     
        @Override
        public void mce_run() {
        	// Uses the static ctx set in onCreate. The result is the location state at that
        	// moment, and isTimeout is always false here.
        	internalTestDone(isLocationEnabled(ctx), false);
        }  
    };     
    
	@Override
	public void internalOnTestStart(JSONObject json_params)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(json_params);
		OverrideTexts();

		// Only an off setting is changed, so a device already on is left alone and cleanup does
		// not touch it.
		if(GPS_STATUS.isLocationEnabled(this) == false)
		{
			// If the write fails the flag stays false, and the later check fails unless location
			// is turned on some other way within the three seconds.
			mIsLocationChangedDuringTest = changeLocationState(this, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
			LogUtil.logDebugAlt(new StringBuilder("[GPS_STATUS] (internalOnTestStart) location is turned off, changed to on, result: " + mIsLocationChangedDuringTest).toString());
		}
        
		load(spinner);
        // A new executor each run; the check is scheduled three seconds after start.
        startGPSStatusCheck = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        
	    // here we would start the process by :
	    // 1. show spinner & wait
	    // 2. check location status 
	    startGPSStatusCheck.schedule(startGPS, 3, TimeUnit.SECONDS);
	}
	
	@Override
	public void internalTestDone(final boolean success, final boolean isTimeout) {
		cleanup();
				
        if (success) 
        {
            mDiagnosticsProxy.done(
                    new DiagnosticsResultBuilder().
                    result(DiagnosticsResultBuilder.Results.PASS).
                    reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else 
        {
            // The timeout reason is used only when isTimeout is set, which startGPS does not do.
            mDiagnosticsProxy.done(
                    new DiagnosticsResultBuilder().
                    result(DiagnosticsResultBuilder.Results.FAIL).
                    reason(isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }

        this.finish();
    }
	
	// release all threads if running
	private void cleanup()
	{
		 // delete scheduled service
        if(startGPSStatusCheck != null)
        {
        	// shutdownNow also cancels a check that has not yet run, so a cancel or skip before
        	// three seconds keeps it from reporting a second result.
        	startGPSStatusCheck.shutdownNow();
        }
        
        if(timer != null)
		{
        	timer.shutdownNow();
		}
        
        // turn location off again if this test turned it on
        if(mIsLocationChangedDuringTest == true)
        {
        	// Writes off rather than a saved earlier mode; that mode was off, because the flag is
        	// only set when location was off at start.
        	boolean res = changeLocationState(this, Settings.Secure.LOCATION_MODE_OFF);
        	LogUtil.logDebugAlt("[GPS_STATUS] (changeLocationState) revert location change during the text, result " + res);
        }
	}
	
	/**
	 * Only shows the spinner; the view argument is not used.
	 */
	public void load(View v) 
    {
        spinner.setVisibility(View.VISIBLE);
    }
}
