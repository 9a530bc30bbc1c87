/*
 * Measures the battery voltage once and reports whether it lies inside a configured millivolt
 * range. internalOnTestStart loads defaults and parameters, shows the spinner, and starts two
 * single-thread schedulers: one runs the voltage check after m_timeToStartTesting seconds, the
 * other reports a timeout failure after the configured timeout. Either path ends in TestDone,
 * while internalTestDone, cancel and skip each call cleanup, which shuts down both schedulers. The
 * range comes from a "min:...,max:..." string in testParam02, and the measured value is attached
 * to the result as "Extra".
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

public class BatteryVoltageTest  extends TestLibraryActivity implements DiagnosticsInterface {
	
	public TextView header;
    public TextView mTextStatus;
    public ProgressBar spinner;
    public String MaxValue;
    public String MinValue;
    public String [] MinMaxVoltageValues;
    /**
     * Measured millivolts; reset to -1 at each start, so a timeout that fires before the check
     * reports -1.
     */
    public float resultExtra ;
    /**
     * Static so the check runnable, running on a scheduler thread, can reach the activity set in
     * onCreate.
     */
    public static Context ctx;
    
    public final int m_timeToStartTesting = 3;
    public static ScheduledExecutorService startbatteryvoltageCheck;
    public static ScheduledExecutorService timer;
    

    /**
     * shutdownNow drops whichever scheduled task has not yet run; the null checks cover a cancel
     * or skip that arrives before any test start.
     */
    private void cleanup(){
        m_bIsOnPauseCalledAfterTestDone = true;
        if(timer != null){
            timer.shutdownNow();
        }
        if(startbatteryvoltageCheck != null){
            startbatteryvoltageCheck.shutdownNow();
        }
    }

    @Override
    public void InitTestDefaultParams () {
    	super.InitTestDefaultParams();

    	m_testTitleStr =  getString(R.string.battery_voltage_header);
    	m_testInsturcionsStr = getString(R.string.battery_voltage_instructions);
    	m_testTimeout =  40;
    	m_testParam1 = 1000;
    	// Same "min:...,max:..." layout that internalOnTestStart parses from testParam02.
    	m_testParam2 = "min:2300,max:4400";
    }
    public void OverrideTexts() {
    	// Both keys are read in one try, so if only the instructions key is missing, the title
    	// keeps its JSON value and the fallback fills just the views still empty.
    	try {
    		header.setText(m_jsonTestParams.getString("testTitle"));
    		mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
    	} catch (Exception e) {
    		if (header.getText().equals(""))
    			header.setText(m_testTitleStr);
    		
    		if (mTextStatus.getText().equals(""))
    			mTextStatus.setText(m_testInsturcionsStr);
    	}
    }
    public final Runnable startBatteryVoltage = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run(){
            resultExtra = getBatteryVoltage ( ctx);
            // Both bounds are inclusive and parsed on each run; with min 2300 and max 4400, a
            // reading of 4200 passes and 4500 fails.
            if( (Float.parseFloat(MaxValue)>= resultExtra) && (resultExtra >= Float.parseFloat(MinValue) ) ) {
                TestDone(true, false );
            } else {
                TestDone(false, false );
            }
        }
    };

    public float getBatteryVoltage( Context ctx ){
    	// With a null receiver this returns the last sticky ACTION_BATTERY_CHANGED intent without
    	// registering anything; EXTRA_VOLTAGE falls back to -1 when absent.
    	Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    	// normalize readings reported in volts or microvolts to millivolts
    	if (voltage < 1000)
    	{
    		// A volts reading of 4 becomes 4000; a missing reading of -1 also lands here and
    		// becomes -1000.
    		voltage = voltage*1000;
    	}
    	else if (voltage > 100000)
    	{
    		// A microvolts reading of 4200000 becomes 4200; values from 1000 to 100000 pass
    		// unchanged.
    		voltage = voltage/1000;
    	}
        return voltage;
    }

    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run(){
            // The second argument marks a timeout, so internalTestDone reports the timeout reason
            // rather than a plain failure.
            TestDone(false, true );
        }
    };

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

    @Override
    public void internalOnTestStart(JSONObject testParams) {
        //  override the default param setting
    	InitTestDefaultParams ();
    	OverrideTestDefaultParams (testParams);
    	OverrideTexts();
        load(spinner);
        resultExtra=-1;
    	m_cancelMsg = "";	    	
    	m_bIsOnPauseCalledAfterTestDone = false;
         
    	// Fresh schedulers on every start, held in static fields so cleanup can shut them down.
    	startbatteryvoltageCheck = Executors.newSingleThreadScheduledExecutor();	
    	timer = Executors.newSingleThreadScheduledExecutor();
    	
    	try {
    		startbatteryvoltageCheck.schedule( startBatteryVoltage, m_timeToStartTesting , TimeUnit.SECONDS);
    		// The timeout comes from m_jsonTestParams; if reading it throws, the check may already
    		// be scheduled and only the timer falls back to 40 seconds.
    		timer.schedule(testTimer, m_jsonTestParams.getInt("timeout") , TimeUnit.SECONDS);
    	} catch (Exception e) {
    		LogUtil.logError(StringConcat.concat("[BatteryVoltageTest] (internalOnTestStart) failed to schedule time and start battery check Exception: ", e));
            timer.schedule(testTimer, 40 , TimeUnit.SECONDS);
    	} 
    	
    	// testParam02: "min:0,max:100"
    	try {
    		// "min:2300,max:4400" splits into ["min", "2300,max", "4400"], so index 2 gives max
    		// 4400 and index 1 cut at the comma gives min 2300.
    		MinMaxVoltageValues = m_jsonTestParams.getString("testParam02").split("\\:"); //splitting the values by colon
    		MaxValue = MinMaxVoltageValues[2]; //max
    		// These are assigned after scheduling; the check reads them only when it fires
    		// m_timeToStartTesting seconds later.
    		MinValue = MinMaxVoltageValues[1].split("\\,")[0]; //min
    	} catch (Exception e) {
    		LogUtil.logError(StringConcat.concat("[BatteryVoltageTest] (internalOnTestStart) failed to get Min Max values Exception: ", e));
    		MaxValue = "4400"; //max
    		MinValue = "2300"; //min
    	}
    }

    @Override
    public void internalTestDone( boolean result, boolean bTestTimedOut ) {
        cleanup();
        if (result == true) {
            // The measured voltage goes out as "Extra" whether the test passes or fails.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON).safePut("Extra", resultExtra));
        } else {
            String failuere_reason = DiagnosticsResultBuilder.TEST_FAILED_REASON;
        	if (bTestTimedOut == true) {
        		failuere_reason = DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;
        	}
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(failuere_reason).safePut("Extra", resultExtra));
        }
        finish();
    }

    @Override
    public void onTestCancelBackKey() {
    	m_cancelMsg = "Back key pressed";
         onTestCancel();
    }

    @Override
    public void onBackPressed() {
        // The system back key and onTestCancelBackKey both cancel with the same message.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        
        header = (TextView) findViewById(R.id.generic_text_header_sec);
        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeface);
        
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
        
        spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
        // Hidden until load() shows it at test start.
        spinner.setVisibility(View.GONE);

        try {
            ImageView icon =  (ImageView) findViewById(R.id.generic_icon_sec);
            icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }catch (Exception e){
            LogUtil.logError("[BatteryVoltageTest] (onCreate) Exception");
        }

        ctx = this;
        
        // Views and ctx are set before ready(), and internalOnTestStart writes to these views.
        mDiagnosticsProxy.ready();
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Returns true without adding any items.
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            return super.onOptionsItemSelected(item);
    }
    
    
}
