/*
 * Diagnostic activity that passes when the gsm.version.baseband system property, read by running
 * getprop, is non-empty. Starting the test applies the title and instruction overrides from the
 * JSON. It then schedules the property check one second later on one single-thread executor, and a
 * failure timer on a second one using the JSON timeout or 20 seconds. The check or timer reports
 * through TestDone, while back, cancel and skip report ABORTED or SKIPPED directly. cleanup shuts
 * down both executors, and m_bIsDone makes internalTestDone ignore every call after its first.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.graphics.PorterDuff;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This diagnostics reports either pass or fail based on
 * the existence of the baseband version info.
 */
// :CDIG:ACTIVITY:Connectivity
// [M]CABS_Testing:Baseband
public class Baseband_Qualification extends TestLibraryActivity implements DiagnosticsInterface
{
	/**
	 * Reset to false on each start and set to true by the first internalTestDone, so a late timer
	 * or check result after the outcome is reported is dropped.
	 */
	public boolean m_bIsDone;  // used to check if TestDone() was invoked
	public final int m_timeTobasebandTesting = 1; // 1 secs
	/**
	 * Static reference set in onCreate; internalTestDone finishes the activity through it.
	 */
	public static Context ctx = null;
	public ProgressBar spinner;
	/**
	 * Static and recreated on every start, because shutdownNow in cleanup leaves an executor that
	 * rejects new tasks.
	 */
	public static ScheduledExecutorService startbaseband;
	public static ScheduledExecutorService timer;

	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.baseband_test_header);
		m_testInsturcionsStr = getString(R.string.baseband_test_instructions);
		m_testTimeout = 20;  // 20 seconds
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic_sec);

		spinner = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
		spinner.getIndeterminateDrawable().setColorFilter(0xFFFFAC2B, PorterDuff.Mode.MULTIPLY);

		spinner.setVisibility(View.GONE);

		try {

			ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
			// Any failure loading or converting the SVG is swallowed, leaving the icon view as the
			// layout defines it.
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		} catch (Exception e) {
		}

		ctx = this;

		mDiagnosticsProxy.ready();
	}

	@Override
	public void onBackPressed()
	{
		// Set before onTestCancel so internalOnTestCancel sends this text as the ABORTED reason.
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	@Override
	public void internalOnTestCancel()
	{
		// Executors are shut down first so a pending check or timer cannot fire and report a
		// second result after this one.
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(m_cancelMsg));
		finish();
	}

	@Override
	public void internalOnTestSkip()
	{
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.SKIPPED)
				.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	@Override
	public void internalOnTestStart(JSONObject json)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(json);
		// optString gives "" for a missing key, so an absent or empty testTitle falls back to the
		// string resource.
		m_testTitleStr = json.optString("testTitle").length() != 0 ? json.optString("testTitle") : getString(R.string.baseband_test_header);
		TextView headerText = ((TextView) findViewById(R.id.generic_text_header_sec));
		headerText.setText(m_testTitleStr);
		m_testInsturcionsStr = json.optString("testInstructions").length() != 0 ? json.optString("testInstructions") : getString(R.string.baseband_test_instructions);
		TextView instructionsText = ((TextView) findViewById(R.id.generic_text_instructions_sec));
		instructionsText.setText(m_testInsturcionsStr);
		m_bIsOnPauseCalledAfterTestDone = false;
		this.m_bIsDone = false;
		startbaseband = Executors.newSingleThreadScheduledExecutor();
		timer = Executors.newSingleThreadScheduledExecutor();
		load(spinner);
		try {
			startbaseband.schedule(startBasebandCheck, m_timeTobasebandTesting, TimeUnit.SECONDS);
			// If "timeout" is missing or not an integer, getInt throws and the catch falls back to
			// a 20 second timer. For example, timeout 30 checks at 1 s and fails by timer at 30 s
			// if nothing finished first.
			timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch (Exception e) {
			timer.schedule(testTimer, 20, TimeUnit.SECONDS);
		}

		// **** test execution is done aynchronously and upon completion  ****
		// **** it calls the TestDone() method to have that processed     ****
		// ****   along with of course the status of the execution here   ****
		// ****          boolean status = true/false                      ****
	}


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
	public void internalTestDone(boolean status, boolean fromTimer)
	{
		if (!this.m_bIsDone) {

			// The pause flag is set before reporting, and cleanup sets it again for the cancel and
			// skip paths.
			m_bIsOnPauseCalledAfterTestDone = true;
			this.m_bIsDone = true;

			cleanup();

			if (status == true)
			{
				mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
						.result(DiagnosticsResultBuilder.Results.PASS)
						.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
			}
			else
			{
				mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
						.result(DiagnosticsResultBuilder.Results.FAIL)
						.reason((fromTimer ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON)));
			}

			((Baseband_Qualification) (ctx)).finish();
		}
	}

	// cleanup function
	private void cleanup()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		// Null checks cover cancel or skip arriving before any test start created the executors.
		if (startbaseband != null) {
			startbaseband.shutdownNow();
		}
		if (timer != null) {
			timer.shutdownNow();
		}
	}

	public void load(View view) {
		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the first line that getprop prints, or null on IOException. readLine also yields
	 * null when the command prints nothing.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			LogUtil.logError("Unable to read sysprop " + propName, ex);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogUtil.logError("Exception while closing InputStream", e);
				}
			}
		}
		return line;
	}

	/**
	 * Checks the baseband system property and reports the result.
	 */
	public final Runnable startBasebandCheck = new MCERunnable(mThrowableHandler) {

		@Override
		public void mce_run() {
			// Any non-empty result counts as a baseband version being present.
			boolean basebandPassed = !android.text.TextUtils.isEmpty(getSystemProperty("gsm.version.baseband"));    // Baseband firmware version

			if (basebandPassed) {
				TestDone(true, true);
			} else {
				// fromTimer false selects TEST_FAILED_REASON instead of the timeout reason.
				TestDone(false, false);
			}
		}
	};

	public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			// Reports a timeout failure, unless m_bIsDone already shows a reported result.
			TestDone(false, true);
		}
	};
}
