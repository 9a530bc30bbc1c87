/*
 * Runs an interactive microphone check: it records audio for a set number of seconds, then asks
 * the user whether playback was heard and reports PASS, FAIL, ABORTED or SKIPPED through
 * mDiagnosticsProxy. internalOnTestStart merges default and JSON parameters, checks the record
 * permission, raises media volume if asked, and starts three single-thread executors: a global
 * timeout, an immediate recording job, and a countdown that updates the on-screen seconds. When
 * the recorder finishes, testTimer opens the pass/fail question and swaps the global timeout for a
 * shorter alert timeout. Every ending path goes through cleanUp, which stops executors, restores
 * volume and closes the recorder, before the activity finishes.
 */
package com.dortatix.diagnostics.AudioTests;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.AudioTests.AudioUtils.AudioRecorder;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;
import lib.graphics.svg.SvgResource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicrophoneTest extends TestLibraryActivity implements
DiagnosticsInterface
{
	public TextView header;
	public TextView mTextStatus;
	public AudioRecorder m_audioRecorder = null;
	public LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it is shared across instances; it holds the overall test timeout, and cleanUp
	 * shuts it down and clears it.
	 */
	public static ScheduledExecutorService timer;
	/**
	 * Created only once the pass/fail question is shown; it fails the test if the user does not
	 * answer within alertTimeout seconds.
	 */
	public static ScheduledExecutorService alertTimer;
	public ScheduledExecutorService startRecording;
	/**
	 * Reset to false and null at every test start; cleanUp closes the second-mic activity only
	 * when this flag is set.
	 */
	public static boolean bIsSecondActivityOpened;
	public static Context	secondCtx;
	public	boolean	m_bSecondMic; // Default - false (i.e. first mic). If true then 2nd mic is tested.
    public boolean m_bShowBottomToolbar;
	/**
	 * Recording length in milliseconds, taken from testParam01 in seconds; the countdown loop
	 * reads it.
	 */
	public long m_timeToRecord; 
	/**
	 * Runs the countdown loop; shutdownNow interrupts its sleep so the loop exits.
	 */
	public ScheduledExecutorService timerUiThread = null;
	public Activity ctx;
    public AudioManager audioManager = null;
    /**
     * Media-stream volume saved before the test; restored in cleanUp only when isVolumeChanged was
     * set.
     */
    public int originalVolume;
    public boolean isVolumeChanged = false;
	
    
    @Override
	public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();
		// m_bSecondMic is read from the intent in onCreate, which runs before this, so the header
		// matches the mic under test.
		m_testTitleStr = (m_bSecondMic ? this.getString(R.string.microphone_test_header2) : this.getString(R.string.microphone_test_header));
		m_testInsturcionsStr = this.getString(R.string.microphone_test_instructions);
		m_testAskTitle = (m_bSecondMic ? this.getString(R.string.microphone2_test_askHeader) : this.getString(R.string.microphone_test_askHeader));
		m_testDescriptionStr = this.getString(R.string.microphone_test_description);
        // Seconds to record; scaled to milliseconds where the recorder is created.
        m_testParam1 = 10; // Default time to record.
        m_testParam2 = true;
		m_testTimeout = 40; // Default test timeout.
		m_alertTimeout = 10; // Default alert timeout.
        m_volumeLevel = 100;
        m_volumeIncrease = true;
    }
    
    @Override
    public void OverrideTestDefaultParams(JSONObject jsonTestParams){
    	super.OverrideTestDefaultParams(jsonTestParams);
		try 
		{
			if(jsonTestParams.has("testInstructions01")){
				// JSON text may carry HTML line breaks; they become newlines so the TextView shows
				// separate lines.
				String tInstructions01 = jsonTestParams.getString("testInstructions01").replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions01",tInstructions01);
			}else{
				m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
			}

			if(jsonTestParams.has("testInstructions02")){
				String tInstructions02 = jsonTestParams.getString("testInstructions02").replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions02",tInstructions02);
			}else{
				m_jsonTestParams.put("testInstructions02",
						"Playing the recorded sound.\n"+
				"Please listen to the device earpiece / loudspeaker.\n"+
				"Note: Increase volume if needed.");
			}

	        // If any call above throws, this line is skipped and the flag keeps its previous
	        // value.
	        m_bShowBottomToolbar = jsonTestParams.optBoolean("showBottomToolbar", false);
		} 
		catch (Exception e) 
		{
			LogUtil.logError("[MicrophoneTest] (OverrideTestDefaultParams) Exception: "+e);
		}
    }

    // Sets the header and instruction texts from the test parameters, falling back to the defaults.
    public void OverrideTexts() {
    	try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions01"));
		}
    	catch (Exception e) {
    		// Only empty fields fall back to defaults, so a title already set before the exception
    		// is kept.
    		if(header.getText().equals("")){
				header.setText(m_testTitleStr);
    		}
    		if(mTextStatus.getText().equals("")){
				 mTextStatus.setText(m_testInsturcionsStr);
    		}
		}
    }
    /**
     * Ends the test as ABORTED with a fixed reason and closes the second-mic activity whatever
     * bIsSecondActivityOpened says.
     */
    public void TestDoneFromSecondActivity()
	{
    	this.cleanUp(false);
		mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.ABORTED).reason("Back key pressed"));
		Mic2.CloseMic2();
		ctx.finish();
	}
	@Override
	public void internalTestDone(boolean passed, boolean timeout)
    {
		// Passes false, so the recorder is closed as a normal finish; the cancel and skip paths
		// pass true.
		this.cleanUp(false);
		if(passed){
			mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		} else{
			mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		Mic2.CloseMic2();
		ctx.finish();
	}

	@Override
	public void internalOnTestCancel() {
		this.cleanUp(true);
		mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.ABORTED).reason(this.m_cancelMsg));
		ctx.finish();
	}

	@Override
	public void internalOnTestSkip() {
		this.cleanUp(true);
		mDiagnosticsProxy.done((new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		ctx.finish();		
	}

	
	/**
	 * Shared teardown for every ending path; each step checks for null so it can run whatever
	 * stage the test reached.
	 */
	private void cleanUp(boolean isAborted)
	{
		
		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// for example when the test is cancelled before registration; it is logged, not
			// rethrown.
			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
		} catch (IllegalArgumentException e) {
			LogUtil.logError("[MicrophoneTest] (cleanUp) failed to close audioRecorder: "+e);
		}

        // Undoes the change made in internalOnTestStart; with no flags passed, no volume UI is
        // shown.
        if (this.audioManager != null && isVolumeChanged) {
            // Restore the original volume.
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, 0);
        }

        // Clearing the static reference lets the next start create a fresh executor.
        if (timer != null)
		{
			timer.shutdownNow();
			timer = null;
		}

		if (alertTimer != null)
		{
			alertTimer.shutdownNow();
		}

		if (bIsSecondActivityOpened) Mic2.CloseMic2();

		if (startRecording != null)
		{
			startRecording.shutdownNow();
		}

		if (m_audioRecorder != null)
		{
			// Recording is stopped before close so close does not act on a live recording.
			m_audioRecorder.stop();
			try
			{
				m_audioRecorder.close(isAborted);
			}
			catch(Exception e)
			{
				LogUtil.logError("[MicrophoneTest] (cleanUp) failed to close audioRecorder: " + e);
			}
		}
		if (timerUiThread != null)
		{
			timerUiThread.shutdownNow();
			timerUiThread = null;
		}
		// Set after teardown so later lifecycle callbacks can tell the test has already ended.
		m_bIsOnPauseCalledAfterTestDone = true;		
		m_audioRecorder = null;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{       
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);		
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		header = (TextView) findViewById(R.id.generic_text_header);
		Typeface font = m_ResourceLoader.LoadFont("SEGOEUI.TTF"); 
		header.setTypeface(font);
		
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// The full image is square, sized to 60% of screen width; for example, 1080 px becomes 648
		// × 648.
		float fImageWidth =(float) (Screen.getScreenWidth(this) * 0.6); // 60% of a screen width

		try
		{
			ImageView micIcon = (ImageView) findViewById(R.id.generic_icon);
			ImageView micImage = (ImageView) findViewById(R.id.generic_image_full);
			
			ViewGroup.LayoutParams layoutParams = micImage.getLayoutParams();

			layoutParams.height = (int)fImageWidth;
			layoutParams.width = (int)fImageWidth;
			micImage.setLayoutParams(layoutParams);
			
			SvgResource r1 = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
			SvgResource r2 = m_ResourceLoader.GetSVGResourceFromDevice("audiorecord.svg");
			
			micIcon.setImageDrawable(r1.createPictureDrawable());		
			micImage.setImageDrawable(r2.createPictureDrawable());	
			// Software layers are set so the SVG picture drawables render.
			micIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			micImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch (Exception e)
		{
			LogUtil.logError("[MicrophoneTest] (onCreate) Exception: "+e);
		}

		m_bSecondMic = getIntent().getExtras().getBoolean("secondMic", false);

		ctx = this;

		// Tells the proxy the activity is ready; the proxy can then call internalOnTestStart.
		mDiagnosticsProxy.ready();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {		
        return true;
    }
		
	private void DisplayTestMessage(final boolean fBRes)
	{
		// The question is posted to the main looper because the caller may run off the UI thread.
		new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler)
		{
			@Override
			public void mce_run()
			{
				if (fBRes) 
				{
					try
					{
						// Builds a two-button answer list; the button with id 1 means pass and id
						// 2 means fail.
						String jsonAskString = "["+
								"{\"caption\" : "+ m_jsonTestParams.getString("passKey") +", \"id\" : \"1\"},"+
								"{\"caption\" :"+  m_jsonTestParams.getString("failKey") +", \"id\" : \"2\"}"+
								"]";

						ResponseCallback callback = new ResponseCallback()
						{
							@Override
							public void onResponse(JSONObject aResponse)
							{
								int nResponseID;
								try
								{
									// An id that is missing or not numeric becomes 0, which counts
									// as a fail.
									nResponseID = Integer.parseInt(aResponse.getString("id"));
								} catch (Exception e)
								{
									LogUtil.logError("[MicrophoneTest] (DisplayTestMessage) failed to parse user result: "+e);
									nResponseID = 0;
								}

								boolean fBPass = (nResponseID == 1); // ID = 1 is PASS
								internalTestDone(fBPass, false);
							}							
						};

						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", new JSONArray(jsonAskString), callback, secondCtx);
						// Stops the global timeout so only the alert timeout below can end an
						// unanswered question.
						timer.shutdownNow();
						alertTimer = Executors.newSingleThreadScheduledExecutor();
						// Reuses testRunnable, so an unanswered question ends as a timeout
						// failure.
						alertTimer.schedule(testRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);

					}
					catch(Exception e)
					{
						LogUtil.logError("[MicrophoneTest] (DisplayTestMessage) Exception: "+e);
					}
				}
			}
		});
	}
	
	public final Runnable startSoundRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run() 
		{
			try
			{
				// For example, testParam01 = 10 gives a 10000 ms recording; the second argument is
				// true for the first mic and false for the second.
				m_audioRecorder = new AudioRecorder(m_jsonTestParams.optInt("testParam01", 10) *1000L, !m_bSecondMic, ctx, Mic2.class,m_jsonTestParams.getString("testTitle"), m_jsonTestParams.getString("testInstructions02"), mThrowableHandler, m_bShowBottomToolbar, m_skipButtonText);
				m_audioRecorder.record();
				// testTimer is registered as the finish callback; it runs after recording ends and
				// opens the question.
				m_audioRecorder.onFinish(testTimer);
			}
			catch(Exception e)
			{
				LogUtil.logError("[MicrophoneTest] (startSoundRunnable) Exception: "+e);
			}
		}
	};
	
	public final Runnable testTimer = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run() 
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
	        mainHandler.post(new MCERunnable(mThrowableHandler)
			{
				@Override
				public void mce_run() 
				{
					// Clears the home-button flag before asking, so a press made during recording
					// does not carry over.
					Mic2.bHomeButtonPressed = false;
					DisplayTestMessage(true);
				}
			});
	    }
	};

	public final Runnable testRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run() 
		{
			// Fails with the timeout reason; scheduled by both the global timer and the alert
			// timer.
			internalTestDone(false, true);
		}
	};
	
	public final BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Once second activity is closed - simulate a cancel case.
			internalOnTestCancel();
		}
	};

	private boolean hasMicrophonePermission(){
		return (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
	}
	
	@Override
	public void internalOnTestStart(JSONObject jsonTestParams)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParams);
		OverrideTexts(); 

		// Without RECORD_AUDIO the test is aborted with "Missing Permission" before any volume,
		// timer or receiver setup.
		if(!hasMicrophonePermission()) {
			m_cancelMsg = "Missing Permission";
			internalOnTestCancel();
			return;
		}
        // Get the parameter volumeLevel for executing the test. If not found - 100%.
        int volumeLevel = 100;
        try {
            JSONObject  jParams = m_jsonTestParams;
            // A missing or non-integer key leaves the default of 100.
            volumeLevel = jParams.getInt("volumeLevel");
        }
        catch (JSONException e1 ) {
        }
        // Get the parameter volumeIncrease for executing the test. If not found - TRUE.
        boolean volumeIncrease = true;
        try {
            JSONObject  jParams = m_jsonTestParams;
            volumeIncrease = jParams.getBoolean("volumeIncrease");
        }
        catch (JSONException e1 ) {
        }

        if (this.audioManager != null) {

            // store previous volume value, change and apply the new volume.
            this.originalVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            final int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Current volume as an integer percentage; for example, 7 of 15 gives 46.
            int finalvolume = (originalVolume*100)/maxVolume;
            // The volume is changed only when volumeIncrease is true and the current percentage
            // differs from the target.
            if (volumeIncrease && finalvolume != volumeLevel) {
                // Target step count rounds down; with max 15, level 100 gives 15 and level 50
                // gives 750/100 = 7.
                finalvolume = maxVolume*volumeLevel;
                finalvolume = finalvolume/100;
                this.isVolumeChanged = true;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, finalvolume, 0);
            }
        }

		// Clears the recording kept in this static field from any earlier run before a new one
		// starts.
		AudioRecorder.m_vecRecorded = null;
		m_cancelMsg = "";
		m_bIsOnPauseCalledAfterTestDone = false;
		alertTimer = null;
		secondCtx = null;
		bIsSecondActivityOpened = false;
		
		// The second-mic activity can broadcast "cancelSecondPage"; the receiver treats it as a
		// cancel.
		localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster, new IntentFilter("cancelSecondPage"));
		
		timer = Executors.newSingleThreadScheduledExecutor();
		startRecording = Executors.newSingleThreadScheduledExecutor();

		try
		{
			m_timeToRecord = m_jsonTestParams.optInt("testParam01", 10) *  1000L;
			// The global timeout starts now, so recording time counts toward the 40-second
			// default.
			timer.schedule(testRunnable, m_jsonTestParams.optInt("timeout", 40), TimeUnit.SECONDS);
			startRecording.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
		}
		catch(Exception e)
		{
			// Fallback when reading parameters throws: a 10 s recording and a 40 s timeout.
			m_timeToRecord = 10 * 1000;
			startRecording.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
			timer.schedule(testRunnable, 40, TimeUnit.SECONDS);
		}

		final TextView recordingTimerText = (TextView) findViewById(R.id.generic_recording_timer);
		recordingTimerText.setTextColor(0xff000000);
		// Shows whole seconds, for example 10 for a 10000 ms recording.
		recordingTimerText.setText(String.valueOf(m_timeToRecord / 1000));

		final long recordStart = System.currentTimeMillis();
		timerUiThread = Executors.newSingleThreadScheduledExecutor();
		timerUiThread.schedule(new MCERunnable(mThrowableHandler)
		{

			@Override
			public void mce_run()
			{
				while (true)
				{
					// Elapsed time is sampled before the sleep, so each value shown is about one
					// second behind; the second pass shows 9 after about 2 s.
					final long sinalTimePassed = System.currentTimeMillis() - recordStart;

					// The loop stops when recording time has passed or the executor was shut down.
					if (sinalTimePassed >= m_timeToRecord || Thread.currentThread().isInterrupted()) 
					{
						break;
					}

					try
					{
						Thread.sleep(1000);
					} 
					catch (InterruptedException e)
					{
						LogUtil.logError("[MicrophoneTest] (internalOnTestStart) failed to sleep current thread: "+e);
						// Restores the interrupt flag cleared by the exception, then leaves the
						// loop.
						Thread.currentThread().interrupt();
						return;
					} 

					runOnUiThread(new MCERunnable(mThrowableHandler)
					{

						@Override
						public void mce_run()
						{
							// Integer division truncates; for example, 10000 − 1003 = 8997 shows
							// as 8.
							recordingTimerText.setText(String.valueOf((m_timeToRecord - sinalTimePassed)/ 1000));
						}
					});    
				}  
			}

		}, 0 , TimeUnit.SECONDS);
	}
}
