/*
 * Runs a mobile-data connectivity check as a diagnostics activity and reports PASS, FAIL,
 * CANCELED, ABORTED or SKIPPED through mDiagnosticsProxy. internalOnTestStart disconnects Wi-Fi if
 * it is up, then schedules two one-shot tasks on separate executors: CheckDataConnectivity after
 * two seconds and a timeout failure after the configured seconds. CheckDataConnectivity reads the
 * mobile network state and, when the test dropped Wi-Fi, reconnects it and blocks in
 * verifyWifiIsConnected before ending the test. Every ending path runs cleanup first, which
 * reconnects Wi-Fi, shuts both executors down and interrupts a running Wi-Fi wait. onCreate must
 * run before a test starts, because it sets the static ctx used to look up the connectivity
 * service.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DataConnectivityTest extends TestLibraryActivity implements DiagnosticsInterface
{
	// connectivity manager holder
	public ConnectivityManager cm = null;
	// network manager holder - Wifi info 
	public NetworkInfo m_wInfo = null;
	// network manager holder - Data info 
	public NetworkInfo m_dataMgr = null;
	// class context
	public static Context ctx = null;
	// a spinner to show
	public ProgressBar spinner;
	// a header to show
	public TextView header;
	// a text status to show
	public TextView mTextStatus;
    // 2 sec delay time
	public final int m_timeToDataTesting = 2;
	// check result results
	public String resultExtra;
	// thread instance
	public static ScheduledExecutorService timer;
	/**
	 * The executors are static, so all instances share them; cleanup shuts down whichever ones the
	 * latest internalOnTestStart created.
	 */
	public static ScheduledExecutorService startDataCheck;
	/**
	 * True only while this test has disconnected Wi-Fi; cleanup clears it after reconnecting, so
	 * the reconnect in cleanup happens once per disconnect.
	 */
	public boolean m_bDisconnectedWifi;
	public int mAttemptsToReconnectWifi;
	public WifiManager m_wifiManager;
	/**
	 * Kept so cleanup can interrupt a Wi-Fi wait that is still running.
	 */
	public Thread wifiReconnectionThread = null;
	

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
        catch(Exception e) {
    		LogUtil.logError("[DataConnectivityTest] (onCreate) failed to get timeout value setting to 15 sec");
		}
        
        // set class context
        ctx = this; 
     
        mDiagnosticsProxy.ready();
    }
    
    /**
     * Runs on the startDataCheck thread. It passes when the mobile network is connected or
     * connecting and fails when it is not. It cancels when either NetworkInfo is missing, and
     * m_wInfo is null whenever internalOnTestStart hit an exception.
     */
    private void CheckDataConnectivity()
    {
    	m_dataMgr =  cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	
    	if(m_dataMgr != null && m_wInfo != null)
    	{
    		if(m_dataMgr.isConnectedOrConnecting())
    		{
    			resultExtra = "Connected";
    			
    			// Wi-Fi is reconnected and awaited before the result is reported, which blocks
    			// this scheduler thread for the poll count set in internalOnTestStart.
    			if(m_bDisconnectedWifi)
    			{
    				m_wifiManager.reconnect();
    				// wait until the Wifi is connected again
    				wifiReconnectionThread = verifyWifiIsConnected();
    				// An interrupt during the wait makes this return without reporting a second
    				// result. One example is the interrupt that shutdownNow in cleanup sends when
    				// the timeout, a cancel or a skip ends the test first.
    				if(Thread.currentThread().isInterrupted())
    					return;
    			}
    			
            	internalTestDone(true, false);
    		}
    		
    		else
    		{
    			resultExtra = "Disconnected";
    			
    			if(m_bDisconnectedWifi)
    			{
    				m_wifiManager.reconnect();
    				// wait until the Wifi is connected again
    				wifiReconnectionThread = verifyWifiIsConnected();
    				if(Thread.currentThread().isInterrupted())
    					return;
    				// The reason then reads "Disconnected, WiFi is turned on."
    				resultExtra += ", WiFi is turned on.";
    			}
    			
            	internalTestDone(false, false);
    		}
    	}
    	else
    	{
    		resultExtra = "Hardware isn't available";
    		TestCancelled();
    	}
    }

	/**
	 * Reports CANCELED with resultExtra as the reason, whereas internalOnTestCancel reports
	 * ABORTED with m_cancelMsg.
	 */
	public void TestCancelled()
    {
    	cleanup();
    	
    	mDiagnosticsProxy.done(
    			new DiagnosticsResultBuilder().
    			result(DiagnosticsResultBuilder.Results.CANCELED).
    			reason(resultExtra));
    	this.finish();
    }
    
    @Override
	public void InitTestDefaultParams()
    {
    	super.InitTestDefaultParams();
		m_testTitleStr = this.getString(R.string.data_network_detection_test_header);
		m_testInsturcionsStr = this.getString(R.string.data_network_detection_test_instructions);
		// Stored default only; internalOnTestStart schedules its timeout from the timeout
		// parameter, with its own fallback of 15.
		m_testTimeout = 15;
    }
    
	/**
	 * On any exception, such as a missing key, the defaults go only into views that are still
	 * empty. A title already set from JSON is therefore kept when only testInstructions is
	 * missing.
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
    public void onTestCancelBackKey()
    {
    	m_cancelMsg = "Back key pressed";
    	onTestCancel();
    }
    
   /**
    * Does not call super, so back does not close the activity directly; it goes through
    * onTestCancel with the same message as onTestCancelBackKey.
    */
   @Override 
   public void onBackPressed()
   {
	   m_cancelMsg = "Back key pressed";
	   onTestCancel();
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
    
    private void cleanup()
    {
    	m_bIsOnPauseCalledAfterTestDone = true;
    	
    	if(m_bDisconnectedWifi && m_wifiManager != null)
    	{
    		m_bDisconnectedWifi = false;
    		m_wifiManager.reconnect();
    	}
    	
    	// delete scheduled service
        if(timer != null && 
    	       timer.isShutdown() == false)
       	{
    	        	
       		// shutdownNow cancels a task that has not yet run, so whichever of the two scheduled
       		// tasks ends the test first keeps the other from reporting.
       		timer.shutdownNow();
       	}
        
		if(startDataCheck != null && 
	       startDataCheck.isShutdown() == false)
	   	{
			
			startDataCheck.shutdownNow();
	   	}
		
		// Interrupting the sleep throws inside the poll loop, whose catch logs it and lets the
		// thread end.
		if(wifiReconnectionThread != null && wifiReconnectionThread.isAlive())
		{
			try
			{
				wifiReconnectionThread.interrupt();
			}
			catch(Exception e)
			{
				LogUtil.logError("[DataConnectivityTest] (cleanup) failed to interrupt thread, Exception: " + e );
			}
		}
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
    
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {                     
        @Override
        public void mce_run() {
        	internalTestDone(false, true);
        }  
    };     

    public final Runnable startDataCheckRunnable = new MCERunnable(mThrowableHandler) {                     
        @Override
        public void mce_run() {
    		CheckDataConnectivity();
        }  
    };

   
	@Override
	public void internalOnTestStart(JSONObject json_params)
	{
		// init default params
		InitTestDefaultParams();
		OverrideTestDefaultParams(json_params);
        OverrideTexts();
		
		m_bIsOnPauseCalledAfterTestDone = false;
		   
		int timeoutSeconds;
		try {
			m_bDisconnectedWifi = false;
			cm = (ConnectivityManager) ctx.
					getSystemService(Context.CONNECTIVITY_SERVICE);
	        
			if(cm != null)
			{
				m_wInfo =  cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			
			m_wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			// disconnect the Wifi so the data network is tested
			if(m_wInfo.isConnectedOrConnecting() == true)
			{
				// Disconnecting lets the check see the mobile network; the flag makes
				// CheckDataConnectivity and cleanup reconnect Wi-Fi afterwards.
				m_wifiManager.disconnect();
				m_bDisconnectedWifi = true;
			}
		}
		catch (Exception e)
		{
			// Any failure above, including a null m_wInfo, leaves m_wInfo null, so the later check
			// cancels with "Hardware isn't available".
			m_wInfo = null;
			m_dataMgr = null;

		}
	  
	  
		try {
			// A missing or non-integer value throws JSONException and falls back to 15 seconds.
			timeoutSeconds = json_params.getInt("timeout");
			
		}
		catch (JSONException e) {
			timeoutSeconds = 15;
    		LogUtil.logError("[DataConnectivityTest] (internalOnTestStart) failed to get timeout value setting to " +
    				timeoutSeconds + " sec" + e);
		}
		
		try 
		{
			// Used as the number of one-second polls in verifyWifiIsConnected; the default of 10
			// allows up to 11 polls, because the loop runs down to -1.
			mAttemptsToReconnectWifi = json_params.getInt("waitForWifiInSeconds");
		}
		catch(JSONException e)
		{
			mAttemptsToReconnectWifi = 10;
    		LogUtil.logError("[DataConnectivityTest] (internalOnTestStart) failed to get waitForWifiInSeconds value setting to " +
    				mAttemptsToReconnectWifi + " sec" + e);
		}
		
        timer = Executors.newSingleThreadScheduledExecutor();
        startDataCheck = Executors.newSingleThreadScheduledExecutor();

	    // here we would start the process by :
	    // 1. show spinner & wait
	    // 2. check data connectivity 
	    load(spinner);
	    
	    try {
	    	// With the defaults the check starts at 2 seconds, and a Wi-Fi wait can add up to 11
	    	// more, ending by about 13 seconds. That is inside the 15-second timeout; a shorter
	    	// timeout can fire first and report FAIL with the timeout reason.
	    	timer.schedule(testTimer, timeoutSeconds, TimeUnit.SECONDS);
	    	startDataCheck.schedule(startDataCheckRunnable, m_timeToDataTesting, TimeUnit.SECONDS);
	    }
	    
	    catch (Exception e) {
    		LogUtil.logError("[DataConnectivityTest] (internalOnTestStart) failed to schedule timer Exception: " + e );
		}
    }
    
    /**
     * On success the reason is resultExtra; on failure it is the timeout reason when isTimeout is
     * set, otherwise resultExtra.
     */
    @Override
    public void internalTestDone(final boolean success, final boolean isTimeout) 
    {
    	cleanup();
    	 
        if (success)
        {
        	mDiagnosticsProxy.done(
        	new DiagnosticsResultBuilder().
        	result(DiagnosticsResultBuilder.Results.PASS).
        	reason(resultExtra));
        } 
        
        else 
        {
        	mDiagnosticsProxy.done(
        	new DiagnosticsResultBuilder().
        	result(DiagnosticsResultBuilder.Results.FAIL).
        	reason(isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : resultExtra));
        }
        
        this.finish();
    }
    
    /**
     * Checks the active network of any type, not Wi-Fi specifically, and counts only the CONNECTED
     * state, not CONNECTING.
     */
    public boolean isWifiConnected()
    {
    	boolean toRet = false;
    	ConnectivityManager ConnectivityManager = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifiNetwork = null;
    	
    	if(ConnectivityManager != null)
    	{
    		wifiNetwork = ConnectivityManager.getActiveNetworkInfo();
    	}
    	
    	if (null != wifiNetwork && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) 
    	{      
    		toRet = true;
       }
    	
    	return toRet;
    }
   
    // wait for the Wifi to be reconnect (in case it was previously disconnected)
    public Thread verifyWifiIsConnected()
    {
    	Thread wifiConnectingThread = new Thread() 
    	{
        @Override
        public void run() 
        {
        	try 
        	{
        		// Each pass decrements the shared count before sleeping. With a count of 2, polls
        		// run at 2, 1 and 0 and leave -1, so the wait lasts at most three seconds even if
        		// Wi-Fi never connects.
        		while(isWifiConnected() == false && mAttemptsToReconnectWifi >= 0)
        		{
        			mAttemptsToReconnectWifi--;
        			Thread.sleep(1000);
        		}
        	}
        	catch(Exception e)
        	{
        		LogUtil.logError("[DataConnectivityTest] (verifyWifiIsConnected) failed to sleep " + e);
        	}
        }
    	};
        
    	wifiConnectingThread.start();
    	
    	try
    	{
    		wifiConnectingThread.join();
    	}
    	catch (InterruptedException e)
    	{
    		LogUtil.logError("[DataConnectivityTest] (verifyWifiIsConnected) failed to join thread " + e);
    		// join clears the interrupt flag when it throws; setting it again lets
    		// CheckDataConnectivity see the interrupt and return without reporting.
    		Thread.currentThread().interrupt();
    	}
    	
    	return wifiConnectingThread;
    }
    
    /**
     * Only shows the spinner; the view argument is not used.
     */
    public void load(View v) 
    {
        spinner.setVisibility(View.VISIBLE);
    }

}
