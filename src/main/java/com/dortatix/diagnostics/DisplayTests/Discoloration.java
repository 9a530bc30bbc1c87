/*
 * Shows a solid colour at the highest manual brightness with a toast, then asks the user whether
 * the screen passed. internalOnTestStart stores the values returned by Screen's brightness calls,
 * paints the container with testParam02, shows testParam01 as a toast and arms two executors.
 * Msg_timer runs DSP_MSG after testParam03 milliseconds, and timer fails the test on the overall
 * timeout. DSP_MSG stops that timeout, starts alert_timer for the answer and posts the prompt.
 * cleanup stops the toast and timers and passes the stored brightness values back to Screen;
 * pause, cancel, skip and done all call it.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Discoloration extends TestLibraryActivity implements DiagnosticsInterface {
		
	public Toast toast;
	public static Context ctx;
	/**
	 * All three executors are static and nulled by cleanup, so each test start creates fresh ones.
	 */
	public static ScheduledExecutorService timer;
	public static ScheduledExecutorService alert_timer;
	public static ScheduledExecutorService Msg_timer;
	public RelativeLayout container;
	/**
	 * These hold what the Screen calls in internalOnTestStart returned. They stay 0 if those calls
	 * threw, and cleanup passes them back either way.
	 */
	public int mCurrentBrightnessState;
	public int mCurrentBrightnessLevel;

	/**
	 * Fired by timer or alert_timer, and reports a failure with the timeout reason.
	 */
	public final Runnable timeout = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false,true);
		}
	};


	private void DisplayTestMessage(final boolean fBRes) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new MCERunnable(mThrowableHandler) {
			@Override
			public void mce_run() {
				if (fBRes == true) {
					try {
						// passKey and failKey are inserted unquoted, so they must parse as JSON
						// values.
						JSONArray prompts = new JSONArray("[" +
								"{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"}," +
								"{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}"+ "]");

						ResponseCallback responseCallback = new ResponseCallback(){

							@Override
							public void onResponse(JSONObject responseIDObj) {
								int id = 0;
								boolean fPass;
								try {id = Integer.parseInt(responseIDObj.getString("id"));} catch(Exception e){
									LogUtil.logError("[Discoloration] (DisplayTestMessage) failed to parse id:" + e);
								}
								// Id "1" passes; any other id, or one that fails to parse and
								// stays 0, fails.
								fPass = (id == 1);
								internalTestDone(fPass , false);
							}
						};
						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
								m_jsonTestParams.getString("askDescription"), "normal", prompts,
								responseCallback, ctx);
					} catch (Exception e) {
						LogUtil.logError("[Discoloration] (DisplayTestMessage) Exception:" + e);
					}
				}
			}
		});
	}
	/**
	 * Runs on Msg_timer's thread. It cancels the overall timeout first, then gives the user
	 * alertTimeout seconds (10 if missing) before timeout reports a failure. The prompt itself is
	 * posted to the main thread.
	 */
	public final Runnable DSP_MSG = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			if (timer != null)
				timer.shutdownNow();
			alert_timer = Executors.newSingleThreadScheduledExecutor();
			try {
				alert_timer.schedule(timeout, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
			} catch (Exception ex){
				alert_timer.schedule(timeout, 10, TimeUnit.SECONDS);
			}
			DisplayTestMessage(true);
		}
	};

	/**
	 * Each resource is nulled after release, so a repeated call only repeats the brightness
	 * restore.
	 */
	private void cleanup() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
		if (alert_timer != null) {
			alert_timer.shutdownNow();
			alert_timer = null;
		}
		if (Msg_timer != null) {
			Msg_timer.shutdownNow();
			Msg_timer = null;
		}
		try {
			Screen.changeBrightnessState(this, mCurrentBrightnessState);
		} catch(Exception ex) {
			LogUtil.logError("[Discoloration] (internalOnTestStart) failed to revert brightness state: " + ex );
		}

		try {
			Screen.changeBrightnessLevel(this, mCurrentBrightnessLevel);
		} catch(Exception ex) {
			LogUtil.logError("[Discoloration] (internalOnTestStart) failed to revert brightness state: " + ex );
		}
	}

	@Override
	public void InitTestDefaultParams(){
		super.InitTestDefaultParams();
		m_testAskTitle = getString(R.string.discoloration_test_askHeader);
		m_testDescriptionStr = getString(R.string.discoloration_test_description);
		m_testTimeout = 15;
		m_alertTimeout = 10;
		m_testParam1 = getString(R.string.discoloration_test_toast);
		m_testParam2 = "#FFFFFF";
		// Delay before the prompt, in milliseconds.
		m_testParam3 = 10*1000;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject jsonTestParams){
		super.OverrideTestDefaultParams(jsonTestParams);
		// testParam03 also goes through initTestKey.
		initTestKey("testParam03", jsonTestParams);
	}

	@Override
	public void internalOnPause() {
		cleanup();
	}

	@Override
	public void internalOnTestCancel() {
		cleanup();
		m_bIsOnPauseCalledAfterTestDone = true;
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
	public void internalOnTestStart(JSONObject jsonTestParams) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParams);
		m_bIsOnPauseCalledAfterTestDone = false;
		// Both executors exist before any schedule call below uses them.
		Msg_timer = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		// Disable Auto-Brightness and set the brightness level to the highest.
		try {
			mCurrentBrightnessState = Screen.changeBrightnessState(this, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch(Exception ex) {
			LogUtil.logError("[Discoloration] (internalOnTestStart) failed to change brightness state: " + ex);
		}
		try {
			mCurrentBrightnessLevel = Screen.changeBrightnessLevel(this, 255);
		} catch(Exception ex) {
			LogUtil.logError("[Discoloration] (internalOnTestStart) failed to change brightness state: " + ex);
		}

		toast = null;
		// The milliseconds are converted with integer division, so 10000 gives 10 seconds and 1500
		// gives 1. A missing key falls back to 10 seconds.
		try{Msg_timer.schedule(DSP_MSG, m_jsonTestParams.getInt("testParam03")/1000, TimeUnit.SECONDS);}
		catch (Exception ex){Msg_timer.schedule(DSP_MSG, 10, TimeUnit.SECONDS);}
		// A missing timeout falls back to 15 seconds.
		try{timer.schedule(timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);}
		catch (Exception ex){timer.schedule(timeout, 15, TimeUnit.SECONDS);}
		String testParam01;
		String testParam02 = "#FFFFFF";
		try{testParam01 = m_jsonTestParams.getString("testParam01");} catch (Exception ex){testParam01 = getString(R.string.discoloration_test_toast);}
		try{testParam02 = m_jsonTestParams.getString("testParam02");} catch (Exception ex){testParam02 = "#FFFFFF";}
		// Apply the configured background color.
		try {
		    if (container == null)
                container = (RelativeLayout) findViewById(R.id.container);
		    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". An invalid value
		    // throws, is logged, and leaves the background as it was.
		    int col = Color.parseColor(testParam02);
            container.setBackgroundColor(col);
        } catch (Exception ex){
		    LogUtil.logError("[Discoloration] (internalOnTestStart) Exception:" + ex);
        }
		// Uses the static ctx set in onCreate.
		toast = Toast.makeText(ctx, testParam01, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void internalTestDone(boolean fRes, boolean fIsTimeoutFail) {
		m_bIsOnPauseCalledAfterTestDone = true;
		// cleanup stops the timers and restores brightness before the result is reported.
		cleanup();
		if (fRes)
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		else
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(fIsTimeoutFail == true ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discoloration);
		// Set before ready() because the toast and askUser read the static ctx.
		ctx = this;
		container = (RelativeLayout)findViewById(R.id.container);
	    mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
		
	
}
