/*
 * Runs a speech-recognition diagnostic in which the user must say a configured pass key.
 * internalOnTestStart reads the sub-test JSON and checks device support, then schedules a timeout,
 * fills the views and calls InitTest to create a SpeechRecognizerManager. Its callbacks decide the
 * result: a matching word passes after one second, fatal recognizer errors cancel, other errors
 * retry listening, and the timer fails the test. The done, cancel and skip handlers share the
 * isTestDone flag, so only the first outcome is reported to mDiagnosticsProxy. Each then runs
 * cleanup, which stops the timer and destroys the recognizer before finish.
 */
package com.dortatix.diagnostics.AudioTests;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dortatix.diagnostics.AudioTests.AudioUtils.SpeechRecognizerManager;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SpeechRecognition extends TestLibraryActivity
{
	/**
	 * Cleared when checkDeviceSupport fails or a fatal recognizer error arrives. While false,
	 * InitTest starts no recognizer and internalOnTestCancel reports CANCELED instead of ABORTED.
	 */
	public boolean isDeviceSupported = true;
	/**
	 * Set by the first of the done, cancel or skip handlers; later calls, such as a late timeout
	 * or a second delayed pass, then do nothing.
	 */
	public boolean isTestDone = false;

    public static final String passKeyWord = "passKey";
    /**
     * Static, so it is shared by every instance of this activity; cleanup shuts it down, which
     * drops the pending timeout task.
     */
    public static ScheduledExecutorService timer;
    public TextView testInstructions;
    public String passKey;
    public String mNoMatchingResultStr;

    public TextView header;
    public ImageView mTestIconView;
    public ImageView mTestImageView;

    public SpeechRecognizerManager mSpeechManager;

    /**
     * Number of listenAgain attempts for non-fatal errors. Errors one to five each retry, counting
     * 5 down to 0; the sixth sees 0, drops it to -1 and cancels, and later errors do nothing.
     */
    public int numberOfRetry = 5;

	/**
	 * Used only when the sub-test parameters have no usable integer "timeout".
	 */
	public final int TEST_TIMEOUT_SECONDS = 15;
	/**
	 * Runs on the executor thread and hops to the UI thread before reporting a timeout failure.
	 */
	public final Runnable testTimer = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			// In case that the timer didn't canceled and test should end
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					internalTestDone(false, true);
					return;
				}
			});
		}
	};

    /**
     * Replaces mSpeechManager with a new manager whose callbacks judge each recognition result and
     * error.
     */
    private void SetSpeechListener() {
        mSpeechManager = new SpeechRecognizerManager(this, new SpeechRecognizerManager.onResultsReady() {
            @Override
            public void onResults(ArrayList<String> results) {
                if (results != null && results.size() > 0) {
                    // With one candidate, the recognized text is shown large and compared with
                    // passKey, ignoring case.
                    if (results.size() == 1) {
                        setInstructionsTextAndSize(results.get(0), 40);
                        if (passKey.equalsIgnoreCase(results.get(0))) {
                            // The manager is destroyed and nulled at once, so the retry path and
                            // internalOnPause find no manager. The pass is posted one second later
                            // so the recognized word stays visible.
                            mSpeechManager.destroy();
                            mSpeechManager = null;
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    internalTestDone(true, false);
                                }
                            }, 1000);
                        } else
                            setInstructionsTextAndSize(mNoMatchingResultStr, 25);

                    } else {
                        // With several candidates, any one matching passKey counts. If more than
                        // one matches, several delayed passes are posted, but isTestDone lets only
                        // the first report.
                        for (String result : results) {
                            if (passKey.equalsIgnoreCase(result)) {
                                setInstructionsTextAndSize(result, 40);
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        internalTestDone(true, false);
                                    }
                                }, 1000);
                            }
                        }
                    }
                } else
                    setInstructionsTextAndSize(mNoMatchingResultStr, 25);
            }

            @Override
            public void onError(int code) {
                // Network, audio, server, client and permission errors cancel the test as
                // unsupported, a network timeout cancels with its own reason, and any other code
                // retries.
                switch (code) {
                    case SpeechRecognizer.ERROR_NETWORK:
                    case SpeechRecognizer.ERROR_AUDIO:
                    case SpeechRecognizer.ERROR_SERVER:
                    case SpeechRecognizer.ERROR_CLIENT:
                        // Falls into the permission case to share its cancel path; the check below
                        // overwrites the message only for the permission code itself.
                        m_cancelMsg = "Not Supported";
                        // falls through
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        LogUtil.logError("[SpeechRecognition] (onError) missing permission");
                        if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                            m_cancelMsg = "Missing Permission";
                        isDeviceSupported = false;
                        internalOnTestCancel();
                        break;
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        m_cancelMsg = "No Internet Connection";
                        isDeviceSupported = false;
                        internalOnTestCancel();
                        break;

                    default:
                        // Retries 100 ms later. The null check skips the retry once the manager
                        // has been destroyed by a pass, a pause or cleanup.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (numberOfRetry > 0 && mSpeechManager != null) {
                                    mSpeechManager.listenAgain();
                                    numberOfRetry--;
                                } else if (numberOfRetry == 0) {
                                    numberOfRetry--;
                                    internalOnTestCancel();
                                }
                            }
                        }, 100);
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views are looked up here because internalOnTestStart and the result callbacks write
        // to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        testInstructions = (TextView) findViewById(R.id.generic_text_instructions);
        testInstructions.setTextSize(40);

        header = (TextView)findViewById(R.id.generic_text_header);
        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeface);

        mTestIconView = (ImageView)findViewById(R.id.generic_icon);
        mTestImageView = (ImageView)findViewById(R.id.generic_image_full);

        // Failures while loading the default SVG are only logged, so the activity still reaches
        // mDiagnosticsProxy.ready().
        try {
            mTestIconView = (ImageView)findViewById(R.id.generic_icon);
            mTestImageView = (ImageView)findViewById(R.id.generic_image_full);
            setSvgAsImage(mTestIconView, "icon_reacord_sound.svg", true);
            setSvgAsImage(mTestImageView, "icon_reacord_sound.svg", true);
            mTestIconView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            mTestImageView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);

        }
        catch (Exception e){
            LogUtil.logDebugAlt("[SpeechRecognition] (onCreate) Exception while try to initial layout views " + e);
        }

        mDiagnosticsProxy.ready();
    }

    public void InitTest(String instructionsText) {
        // A manager that is already listening is kept as it is; an idle one is destroyed before a
        // new one is built.
        if(isDeviceSupported) {
            Toast.makeText(getApplicationContext(), instructionsText, Toast.LENGTH_LONG).show();
            if (mSpeechManager != null) {
                if (mSpeechManager.isListening())
                    return;
                else
                    mSpeechManager.destroy();

            }
            SetSpeechListener();
        }
    }

    @Override
    public void internalOnPause()
    {
        // Only cancels while a manager is alive. After a single-result pass the manager is already
        // null, so pausing during the one-second delay does not abort the test.
        if (mSpeechManager != null) {
            mSpeechManager.destroy();
            mSpeechManager = null;
            internalOnTestCancel();
        }

    }

    /***
     * Test cancel handler
     ***/
	@Override
	public void internalOnTestCancel()
	{
		if(!isTestDone)
		{
			isTestDone = true;
			// Cleanup the resources
			cleanup();

			// An unsupported device reports CANCELED with m_cancelMsg; other cancels, such as a
			// pause or exhausted retries, report ABORTED.
			if(!isDeviceSupported) {
				mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
						.result(DiagnosticsResultBuilder.Results.CANCELED).reason(m_cancelMsg));
			}
			else {
				mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
						.result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
			}
			finish();
		}
	}

    /***
     * Test skip handler
     ***/
    @Override
    public void internalOnTestSkip()
    {
        if(!isTestDone)
        {
            isTestDone = true;
            // Cleanup the resources
            cleanup();

            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
            finish();
        }
    }


    /* Return true if microphone exists */
    public boolean getMicrophoneExists(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check device support:
     * 1. Speech recognition activity
     * 2. Record audio permission
     * 3. Network connection
     * 4. Microphone and recognition service
     */
    private boolean checkDeviceSupport()
    {
        // The checks run in order and keep only the first failing reason. For example, a device
        // without RECORD_AUDIO permission and without network reports "Missing Permission".
        List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            m_cancelMsg = "Not Supported";
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            m_cancelMsg = "Missing Permission";
        }
        else if(!isNetworkAvailable())
        {
            m_cancelMsg = "No Internet Connection";
        }
        else if(getMicrophoneExists(SpeechRecognition.this) &&
                SpeechRecognizer.isRecognitionAvailable(this)) {
            return true;
        }
        else {
            m_cancelMsg = "No Microphone Detected";
        }
        return false;
    }

    private boolean isNetworkAvailable()
    {
        try
        {
            // Counts only a currently connected active network; any exception while querying it is
            // treated as no network.
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            LogUtil.logDebugAlt("[SpeechRecognition] (isNetworkAvailable) Failed to get Network Connection status " + ex);
            return false;
        }
    }

    /***
     * Stop timer and release the speech recognizer
     ***/
    private void cleanup()
    {
        // cancel the timer
        if (timer!= null) {
            // shutdownNow cancels the scheduled testTimer, so a finished test does not later
            // report a timeout.
            timer.shutdownNow();

        }

        // The recognizer is destroyed on the UI thread, as Android's SpeechRecognizer requires, so
        // cleanup may be called from any thread.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (mSpeechManager != null) {
                    mSpeechManager.destroy();
                    mSpeechManager = null;
                }
			}
		});
    }


    /***
     * Handle test start
     ***/
    @Override
    public void internalOnTestStart(final JSONObject subTestParams)
    {
		m_bIsOnPauseCalledAfterTestDone = false;
        InitTestDefaultParams();
        OverrideTestDefaultParams(subTestParams);
        // checkDeviceSupport has already set m_cancelMsg; clearing isDeviceSupported makes the
        // cancel report CANCELED.
        if(!checkDeviceSupport())
        {
            isDeviceSupported = false;
            internalOnTestCancel();
            return;
        }

        // start timer
        timer = Executors.newSingleThreadScheduledExecutor();
        try
        {
            // "timeout" is in seconds; a missing or non-integer value throws and falls back to
            // TEST_TIMEOUT_SECONDS.
            timer.schedule(testTimer, subTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            timer.schedule(testTimer, TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            LogUtil.logDebugAlt("[SpeechRecognition] (internalOnTestStart) Failed to schedule timer " + e);
        }

        String instructions;
        try
        {
            // A missing "passKey" parameter falls back to "hello".
            passKey = subTestParams.getString(passKeyWord);
        }
        catch (Exception e)
        {
            passKey = "hello";
            LogUtil.logDebugAlt("[SpeechRecognition] (internalOnTestStart) Failed to get passKey " + e);
        }
        try
        {
            instructions = subTestParams.getString("userInstructions");
		}
		catch (Exception e)
		{
             instructions = getString(R.string.speech_recognition_user_instructions);
        }
        // Appends the pass key in quotes if the instructions don't already contain it, ignoring
        // case. For example, "Please say " with passKey "hello" becomes Please say "Hello".
        if (!instructions.toLowerCase().contains(passKey.toLowerCase()))
            instructions = instructions + "\"" + capitalizeFirstChar(passKey) + "\"";
        testInstructions.setText(instructions);

        try {
            mNoMatchingResultStr = subTestParams.getString("noMatchingResultStr");
		}
		catch (Exception e)
		{
            mNoMatchingResultStr = getString(R.string.speech_recognition_no_matching_result);
        }

        try {
            String logoText = subTestParams.getString("testTitle");
            header.setText(logoText);
        }
        catch (Exception e){
            header.setText(getString(R.string.speech_recognition_test_title));
        }

        // optString returns an empty string for a missing key, so the default images set in
        // onCreate are kept.
        String imageName = subTestParams.optString("testImage");
        if(!imageName.isEmpty())
            setSvgAsImage(mTestImageView, imageName, false);

        String iconName = subTestParams.optString("testIcon");
        if(!iconName.isEmpty())
            setSvgAsImage(mTestIconView, iconName, false);

        // Shows the instructions as a toast and starts listening; the timeout is already running
        // at this point.
        InitTest(instructions);
    }

    private String capitalizeFirstChar(String text) {
        // Null and empty input are returned unchanged; otherwise only the first character is
        // upper-cased, so "hello" becomes "Hello".
        if (text == null || text.length() <= 0)
            return text;
        String first = text.substring(0, 1);
        String afterFirst = text.substring(1);
        return first.toUpperCase() + afterFirst;
    }

    private void setInstructionsTextAndSize(String instructionsText, int size) {
        // Does nothing if the views were never bound.
        if (testInstructions != null)
        {
            testInstructions.setTextSize(size);
            testInstructions.setText(capitalizeFirstChar(instructionsText));
        }
    }

    /***
     * Test done handler
     ***/
    @Override
    public void internalTestDone(boolean bSuccess, boolean bTimeout)
    {
        // Only the first call reports; a pass carries TEST_PASSED_REASON, and a failure carries
        // the timeout reason when bTimeout is set, else the failed reason.
        if(!isTestDone)
        {
            isTestDone = true;
            // Cleanup the resources
            cleanup();

            if (bSuccess) {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
            }
            else {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
            }
            finish();
        }
    }

    /**
     * Delegates to the superclass unchanged.
     */
    @Override
    public ImageView setSvgAsImage(ImageView view, String fileName, boolean fromAssets) {
        return super.setSvgAsImage(view, fileName, fromAssets);
    }
}
