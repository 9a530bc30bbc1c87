/*
 * Reports whether the device's NFC adapter is missing, enabled or disabled, as a test that needs
 * no user action. internalOnTestStart loads the default and JSON parameters, sets the texts and
 * shows the spinner. It then schedules startNFC three seconds later and testTimer after the JSON
 * "timeout" seconds, each on its own single-thread executor. startNFC ends the test through
 * TestDone with the status string, and testTimer ends it as a timeout. internalTestDone sends PASS
 * or FAIL with that string as "Extra", then cleanup shuts both executors down so the task still
 * pending is dropped. The static ctx, set in onCreate, is what startNFC reads on its executor
 * thread.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NFCStatusActivity extends TestLibraryActivity implements DiagnosticsInterface {
	
	
	/**
	 * Static and replaced on every start; cleanup reaches it through the same static field.
	 */
	public static ScheduledExecutorService startNFCStatusCheck;
	public static Context ctx;
	public TextView mTextStatus;
	public TextView header;
	public ProgressBar spinner;
	/**
	 * Holds "Enabled", "Disabled" or "Not Supported", or "" when the lookup threw or the check has
	 * not run yet; it is reported as "Extra" on both PASS and FAIL.
	 */
	public String resultExtra;
	public static ScheduledExecutorService timer;
	  
	  /**
	   * Runs on the timer executor once the timeout expires and ends the test as a failure flagged
	   * as timed out.
	   */
	  public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
	        @Override
	        public void mce_run() {
	        	
	        	TestDone(false, true);
	        }
	    };
	    
	public final Runnable startNFC = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
        		resultExtra = GetNFCStatus(ctx);
        		// Only a missing adapter fails: "Disabled" still passes, and so does "" from a
        		// thrown lookup. For example, hardware that is present but switched off gives
        		// "Disabled", and success is true.
        		TestDone(!"Not Supported".equals(resultExtra), false);
        }
	};
	
	/**
	 * shutdownNow also cancels a task that is still scheduled, and the isShutdown checks let this
	 * run more than once without harm.
	 */
	private void cleanup() {
		
		if (startNFCStatusCheck != null && !startNFCStatusCheck.isShutdown())
			startNFCStatusCheck.shutdownNow();
		
		if (timer != null && !timer.isShutdown())
			timer.shutdownNow();
		
	}
	
	
	public String GetNFCStatus(Context context)
	{
		String status = "";
		
		// Any exception leaves status as "", which the caller treats as supported.
		try
		{
			
			NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
		    NfcAdapter mAdapter= nfcManager.getDefaultAdapter();
		    
		    // A null default adapter means the device has no NFC hardware.
		    if (mAdapter == null)
		        status = "Not Supported";
		    else
		        status = mAdapter.isEnabled() ? "Enabled" : "Disabled";
		}
		catch(Exception e)
		{	
			LogUtil.logError("[NFCStatusActivity] (GetNFCStatus) Exception");
		}
		
		
		return status;
	}
	
	
	@Override
    public void InitTestDefaultParams() {
    	super.InitTestDefaultParams();
    	
    	m_testTitleStr = getString(R.string.nfc_test_header);
		m_testInsturcionsStr = getString(R.string.nfc_test_instructions);
		m_testTimeout = 40;
   }
	
		
	/**
	 * Reads testTitle and testInstructions from the merged JSON parameters. If either read throws,
	 * defaults fill only the views still empty. So a JSON title with missing instructions keeps
	 * the JSON title and shows the default instructions.
	 */
	public void OverrideTexts() {
		
		try {
		
			header.setText((String) m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText((String) m_jsonTestParams.getString("testInstructions"));
		
		} catch (Exception e) 
		{	
			
			if (header.getText().equals("")) {
				
				header.setText(m_testTitleStr);
				
			}
			
			if (mTextStatus.getText().equals("")) {
					mTextStatus.setText(m_testInsturcionsStr);
			}
			
		}
	
	}


	@Override
	public void internalOnTestCancel() {
		
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		// Reports ABORTED with whatever m_cancelMsg holds, after the executors are stopped.
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg)); 
		finish();
	}
	
	/**
	 * Called on back key press.
	 */
	@Override
	public void onTestCancelBackKey() 
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
	
	@Override
	public void internalOnTestSkip() {
	
		cleanup();
		
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON)); 
		finish();
	}
	
		@Override
		public void internalOnTestStart(JSONObject jsonParams) {
			
			// Defaults come first, so JSON overrides replace them and OverrideTexts sees the
			// merged values.
			InitTestDefaultParams();
			OverrideTestDefaultParams(jsonParams);
			OverrideTexts();
			// Cleared so a status from an earlier run is never reported.
			resultExtra = "";
			
			load(spinner);
			startNFCStatusCheck = Executors.newSingleThreadScheduledExecutor();
			timer = Executors.newSingleThreadScheduledExecutor();
			
			try {
				
				// Both delays count from this moment. A timeout of 2 seconds lets testTimer fire
				// before the 3-second check runs.
				startNFCStatusCheck.schedule(startNFC, 3, TimeUnit.SECONDS);
				timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
				
				
			} catch (Exception e) {
				
				LogUtil.logError("[NFCStatusActivity] (internalOnTestStart) failed to start timer and start NFC check Exception");
				timer.schedule(testTimer, 40, TimeUnit.SECONDS);
			}
			
		}
		

		@Override
		public void internalTestDone(boolean success, boolean timedOut) {
			
			
			if (success) {

				mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON).safePut("Extra", resultExtra));
			}
			else 
			{
					mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON).safePut("Extra", resultExtra));
			}
			
			cleanup();
			finish();
		}
		
		public void load (View v) {
			spinner.setVisibility(View.VISIBLE);

			
		}
		
		 /** Called when the activity is first created. */
		  @Override
  		  public void onCreate(Bundle savedInstanceState) {
			  
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_diagnostics_generic_sec);

		    header = (TextView) findViewById (R.id.generic_text_header_sec);
		    Typeface typeFace= m_ResourceLoader.LoadFont("SEGOEUI.TTF");
			header.setTypeface(typeFace);
			
			mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);
			spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
			// Tints the indeterminate drawable with a fixed colour; the spinner stays hidden until
			// load makes it visible.
			spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, android.graphics.PorterDuff.Mode.MULTIPLY);
			spinner.setVisibility(View.GONE);
			
			
			// An icon that fails to load is only logged, and the rest of the screen is still
			// built.
			try {
				ImageView image = (ImageView) findViewById(R.id.generic_icon_sec);  		
  	            image.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
  	            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  	            
			} catch (Exception e) {

				LogUtil.logError("[NFCStatusActivity] (onCreate) Exception");
			}
			
		    ctx = (Context)this;
		    
		    
		    // Called only after the views exist, because starting the test writes into header,
		    // mTextStatus and spinner.
		    mDiagnosticsProxy.ready();
		    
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
		    * Left empty, so the system back action does not close the activity on its own.
		    */
		   @Override
		   public void onBackPressed() {
		   }
	   
		    
}
