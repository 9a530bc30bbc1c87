/*
 * Runs a screen dimming check: after a short delay the screen toggles between a high setting and
 * the lowest brightness a set number of times, then the user is asked whether it dimmed, and the
 * answer or a timeout is reported to mDiagnosticsProxy. internalOnTestStart checks the
 * write-settings permission, saves the current brightness and arms two executors: timerToDimm
 * starts the toggle loop after m_timeToStartDimming seconds, and dimmingTimer fires a timeout
 * failure. When the loop ends, DisplayTestMessage swaps that timeout for an alert timeout while
 * the prompt is open. The cancel, skip and done methods each call cleanup, set m_testDone so the
 * loop stops, and finish the activity.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DimmingTestActivity extends TestLibraryActivity implements DiagnosticsInterface {

	/**
	 * Seconds between internalOnTestStart and the start of the toggle loop.
	 */
	public final int m_timeToStartDimming = 3;
	public static ScheduledExecutorService dimmingTimer;
	public static ScheduledExecutorService timerToDimm;
	public ScheduledExecutorService alertTimer;
	/**
	 * Steps taken so far: even steps brighten, odd steps dim. The loop resets it to 0 when it
	 * ends.
	 */
	public int m_dimScreenTimes;
	/**
	 * Total steps, which is twice testParam01, so each unit is one bright-dim pair; for example 10
	 * gives 20 steps of about 500 ms each, roughly 10 seconds.
	 */
	public int m_dimMaxTimes;
	/**
	 * Read by the loop on the executor thread, so a result reported elsewhere stops the toggling
	 * at its next check.
	 */
	public boolean m_testDone;
	public static Context ctx;
	public TextView mTextStatus, header;
	public int currentBrightnessValue, currentBrightnessState;
	public float currentBrightnessPercentage;
	/**
	 * True only when initCurrBrightness switched the mode from automatic to manual, so cleanup
	 * switches it back only in that case.
	 */
	public boolean isBrightnessModeChanged = false;
	/**
	 * Set only when the permission check fails. It turns the cancel result into CANCELED and skips
	 * the brightness restore.
	 */
	public boolean isTestCanceled = false;

	/**
	 * Shared by dimmingTimer and alertTimer: whichever fires reports a failure with the timeout
	 * reason.
	 */
	public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	/**
	 * Each step blocks for about 500 ms inside DimScreen. The loop ends when the step count is
	 * reached or another path sets m_testDone.
	 */
	public final Thread dimmingThread = new Thread(new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			while (m_dimScreenTimes < m_dimMaxTimes && m_testDone == false) {
				if (m_dimScreenTimes % 2 == 0)
					DimScreen(1000 , 1000); // Try to lit up the screen.
				else
					DimScreen((float) 0.1 , 1); // Dim the screen to the lowest value possible.
				m_dimScreenTimes++;
			}
			m_dimScreenTimes = 0;
			// The prompt appears only if no result was reported while the loop ran.
			if (m_testDone == false) {
				DisplayTestMessage(true);
			}
		}
	});

	public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			// Calls run() directly, so the loop executes on the timerToDimm executor's thread and
			// not on the main thread.
			dimmingThread.run();
		}
	};

	/**
	 * Posts the pass/fail question to the main thread; when fBRes is false nothing is shown.
	 */
	private void DisplayTestMessage(final boolean fBRes) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new MCERunnable(mThrowableHandler) {
			@Override
			public void mce_run() {
				if (fBRes == true) {
					try {
						// The captions are spliced in without quotes, so passKey and failKey must
						// themselves be JSON values, such as quoted strings, for the array to
						// parse.
						JSONArray prompts = new JSONArray("[" +
								"{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"}," +
								"{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}"+ "]");

						ResponseCallback responseCallback = new ResponseCallback(){

							@Override
							public void onResponse(JSONObject responseIDObj) {
								// Id "1" passes. Id "2", any other id, or an id that cannot be
								// parsed (left at 0) fails.
								int id = 0;
								boolean fPass;
								try {id = Integer.parseInt(responseIDObj.getString("id"));} catch(Exception e){}
								fPass = ((id == 1) ? true : false);
								TestDone(fPass , false);
							}
						};
						// Leaves the screen bright while the prompt is open: the system value
						// becomes 1000 % 256 = 232. This call also sleeps 500 ms on the main
						// thread.
						DimScreen(1000, 1000);
						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
										m_jsonTestParams.getString("askDescription"), "normal", prompts,
										responseCallback, ctx);
						// Replaces the overall test timeout with the alert timeout, so the user
						// has alertTimeout seconds to answer before testTimerRunnable reports a
						// timeout failure.
						dimmingTimer.shutdownNow();
						alertTimer = Executors.newSingleThreadScheduledExecutor();
						alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
					} catch (Exception e) {
						LogUtil.logError("[DimmingTestActivity] (DisplayTestMessage) Exception " + e);
					}
				}
			}
		});
	}

	/**
	 * Each executor may still be null if the test never started. The brightness mode goes back to
	 * automatic only when initCurrBrightness changed it.
	 */
	private void cleanup() {
		if (dimmingTimer != null)
			dimmingTimer.shutdownNow();
		if (alertTimer != null)
			alertTimer.shutdownNow();
		if (timerToDimm != null)
			timerToDimm.shutdownNow();
		if (isBrightnessModeChanged)
			try {
				Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			} catch (Exception e) {
				LogUtil.logError("[DimmingTestActivity] (cleanup) Exception: " + e);
			}
	}

	/**
	 * API 23 and above use Settings.System.canWrite, and older levels check the manifest
	 * permission instead.
	 */
	private boolean hasWriteSettingsPermission() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_SETTINGS)
					== PackageManager.PERMISSION_GRANTED) ? true : false);
	}

	/**
	 * Runs before the first DimScreen so the saved values are the user's own. If any read throws,
	 * both saved values fall back to 1000, so a later restore writes 1000 % 256 = 232 as the
	 * system value.
	 */
	private void initCurrBrightness(){

		try {
			currentBrightnessValue = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			// Save the actual percentage of brightness;
			currentBrightnessPercentage = getWindow().getAttributes().screenBrightness;
			currentBrightnessState = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (currentBrightnessState == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
				try {
					// Switch to manual brightness mode.
					isBrightnessModeChanged =
							Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
									Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				} catch (Exception e) {
					LogUtil.logError("[DimmingTestActivity] (initCurrBrightness) Exception: " + e);
				}
			LogUtil.logError("[DimmingTestActivity] (initCurrBrightness) currentBrightnessValue: " + currentBrightnessValue +
									" currentBrightnessPercentage: " + currentBrightnessPercentage +
									" currentBrightnessState: " + currentBrightnessState);
		} catch (Exception e) {
			currentBrightnessValue = 1000;
			currentBrightnessPercentage = 1000;
		}
	}
	/**
	 *  Sets the system brightness value and the window brightness, then waits for the screen to react.
	 *
	 * @param fDimPercentage - window brightness.
	 * @param fDimValue - system brightness value, taken modulo 256.
	 */
	public void DimScreen(float fDimPercentage, int fDimValue){
		// The system setting is written modulo 256, so 1000 becomes 232 and 1 stays 1.
		final int _fDimValue = (fDimValue % 256);
		final float _fDimPercentage = fDimPercentage;
		try {
			// The settings and window changes run on the main thread, while the sleep below runs
			// on whichever thread called DimScreen.
			new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
				@Override
				public void mce_run() {
					try {
						Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, _fDimValue);
					} catch (Exception e) {
							LogUtil.logError("[DimmingTestActivity] (mce_run) Exception: " + e);
					}
					try {
						Window win = getWindow();
						WindowManager.LayoutParams layoutParams = win.getAttributes();
						layoutParams.screenBrightness = _fDimPercentage;
						win.setAttributes(layoutParams);
					} catch (Exception e) {
						LogUtil.logError("[DimmingTestActivity] (mce_run) Exception: " + e);
					}
				}
			});
		Thread.sleep(500); // Let the screen react to the brightness change.
		}
		catch (Exception e){
			LogUtil.logError("[DimmingTestActivity] (DimScreen) Exception " + e);
		}
	}

	@Override
	public void InitTestDefaultParams(){
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.dimming_test_header);
		m_testInsturcionsStr = getString(R.string.dimming_test_instructions);
		m_testAskTitle = getString(R.string.dimming_test_askHeader);
		m_testDescriptionStr = getString(R.string.dimming_test_description);
		m_testTimeout = 18;
		m_testParam1 = 10;
		m_alertTimeout = 10;
	}

	/**
	 * Texts from the request take priority. If either key is missing, the catch fills only a view
	 * that is still empty with the built-in string.
	 */
	public void OverrideTexts() {
		try{
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
		} catch (Exception e){
			if (header.getText().equals("")){
				header.setText(m_testTitleStr);
			}
			if (mTextStatus.getText().equals("")) {
				mTextStatus.setText(m_testInsturcionsStr);
			}
		}
	}

    @Override
    public void onBackPressed() {
        // The back key reports ABORTED through the cancel path.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

	@Override
	public void internalOnTestCancel() {
		// Set first so the toggle loop stops before brightness is restored.
		m_testDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result
				(isTestCanceled? DiagnosticsResultBuilder.Results.CANCELED: DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));
		m_bIsOnPauseCalledAfterTestDone = true;
		// Restore the saved brightness. After a failed permission check nothing was saved or changed.
		if (!isTestCanceled)
			DimScreen(currentBrightnessPercentage, currentBrightnessValue);
		finish();
	}

	@Override
	public void internalOnTestSkip() {
		m_testDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		DimScreen(currentBrightnessPercentage, currentBrightnessValue);
		finish();
	}

	@Override
	public void internalOnTestStart(JSONObject jsonTestParams) {
		// Without write-settings permission the test ends at once as CANCELED, before any setting
		// is read or changed.
		if (!hasWriteSettingsPermission()) {
			m_cancelMsg = "Missing Permission";
			isTestCanceled = true;
			internalOnTestCancel();
			return;
		}
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParams);
		OverrideTexts();
		m_dimScreenTimes = 0;
		// Saved before the first brightness change so that cancel, skip and done can restore the
		// user's values.
		initCurrBrightness();
		DimScreen(1000, 1000); // Going to start the dimming test on full brightness.
		m_bIsOnPauseCalledAfterTestDone = false;
		m_testDone = false;
		alertTimer = null;
		dimmingTimer = Executors.newSingleThreadScheduledExecutor();
		timerToDimm = Executors.newSingleThreadScheduledExecutor();
		// If the timeout key is missing, the catch uses a 60 second timeout and 10 pairs (20
		// steps).
		try{
			dimmingTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
			m_dimMaxTimes = m_jsonTestParams.getInt("testParam01") * 2;
		}
		 catch (Exception ex){dimmingTimer.schedule(testTimerRunnable, 60, TimeUnit.SECONDS); m_dimMaxTimes = 10*2;}
		timerToDimm.schedule(testTimer,m_timeToStartDimming, TimeUnit.SECONDS);
	}

	@Override
	public void internalTestDone(boolean fRes, boolean fIsTimeoutFail) {
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		if (fRes)
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		else
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(fIsTimeoutFail == true ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		// Set after cleanup and the report; the loop sees it on its next check.
		m_testDone = true;
		((DimmingTestActivity)ctx).DimScreen(currentBrightnessPercentage, currentBrightnessValue);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);
		header = (TextView)findViewById(R.id.generic_text_header);
		Typeface typeFace = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(typeFace);
		mTextStatus = (TextView)findViewById(R.id.generic_text_instructions);
		try {
			// A missing or unloadable icon is ignored, and the screen shows without it.
			ImageView icon = (ImageView)findViewById(R.id.generic_icon);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icondisplay.svg").createPictureDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception ex) {
		}
		// The static ctx is read by DimScreen, initCurrBrightness, cleanup and askUser, so it is
		// set before mDiagnosticsProxy.ready() is called.
		ctx = this;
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
