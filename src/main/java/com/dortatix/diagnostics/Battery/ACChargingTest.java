/*
 * Runs a charger test as an activity. Once a test starts, it listens for battery-status and
 * power-disconnected broadcasts and arms a one-shot timeout. When the battery status reports an AC
 * plug, it records the AC connection and opens ACChargingTest2 once, which asks the user to
 * unplug; a later power-disconnected broadcast then passes the test. The timeout fails the test, a
 * "cancelSecondPageAC" local broadcast or the back key aborts it, and skip skips it. Every ending
 * path checks and sets bIsTestFinished, so the proxy gets one result, and cleanup unregisters the
 * receivers and stops the timer.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ACChargingTest extends TestLibraryActivity implements DiagnosticsInterface {

	public TextView header;
	public LocalBroadcastManager localBroadcastManager;
	public TextView	mTextStatus;
	/**
	 * Single-thread scheduler for the timeout. A new one is made on each test start, and cleanup
	 * drops the pending timeout with shutdownNow.
	 */
	public static ScheduledExecutorService timer;
	
	/**
	 * Set to this activity in onCreate. Receivers are registered on it and the test is finished
	 * through it, so it must be set before a test starts.
	 */
	public static Context ctx;
	
	/**
	 * Set only by isConnected when the plug type is AC, and cleared at each start. The disconnect
	 * receiver passes the test only while this is true, so unplugging a USB charger does not
	 * count.
	 */
	public boolean m_connectedAC;
	/**
	 * Latches after the first AC report, so repeated battery-changed broadcasts open the second
	 * screen only once per start.
	 */
	public boolean m_ConnectedScreenAC;
	public boolean m_bShowBottomToolbar;
	/**
	 * The first of pass, fail, abort or skip sets this; later calls to any ending path do nothing.
	 */
	public boolean bIsTestFinished = false;
	
	/**
	 * Tells cleanup whether the second screen needs closing.
	 */
	public static boolean bIsSecondActivityOpened;
	
	public final BroadcastReceiver disconnectedReceiverFromUsb = new BroadcastReceiver() {
		
		/*
		 * Passes the test once the charger is disconnected after an AC
		 * connection was detected.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			
			// check if user has disconnected the charger
			if (null != intent && null != intent.getAction()) {
				// A disconnect without a prior AC report is ignored, so the test keeps waiting
				// until AC is seen or the timeout fires.
				if (intent.getAction()
						.equals(Intent.ACTION_POWER_DISCONNECTED)
						&& m_connectedAC) {
					internalTestDone(true, false);
				}
			}
		}
	};

	public final BroadcastReceiver receiverOnBatteryChanged = new BroadcastReceiver() {

		/*
		 * Opens the second screen once the device is charging from AC.
		 */

		@Override
		public void onReceive(final Context context, final Intent intent) {


			// isConnected sets m_connectedAC as a side effect when the plug is AC, so both the
			// check below and the disconnect receiver see it.
			String isConnected = isConnected(context);

			if (isConnected.equals("AC") && m_connectedAC && !m_ConnectedScreenAC)
			{
				m_ConnectedScreenAC = true;
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new MCERunnable(mThrowableHandler) {

					@Override
					public void mce_run() {

						m_bIsOnPauseCalledAfterTestDone = true;
						startSecondActivity(ACChargingTest2.class);

					}
					
				});
			}
		}
	};

	/**
	 * Reads the plug type from the sticky battery intent that registerReceiver returns for a null
	 * receiver, without keeping a registration. It returns "AC", "USB" for BATTERY_PLUGGED_USB or
	 * the value 8, "NOT CHARGING" for anything else including the -1 default, or an empty string
	 * if the lookup throws, which matches no case in the receiver.
	 */
	private String isConnected(Context context) {
		String ACOrUSB = "";
		try {
			int plugged = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// Are we charging / charged?
			if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
				ACOrUSB = "AC";
				m_connectedAC = true;
			}			// How are we charging?
			else if (plugged == BatteryManager.BATTERY_PLUGGED_USB
					|| plugged == 8) {
				ACOrUSB = "USB";
			}
			else {
				ACOrUSB = "NOT CHARGING";
			}
		} catch (Exception e) {
			ACOrUSB = "";
		}
		return ACOrUSB;
	}
	
	/**
	 * Runs on the scheduler thread after the timeout and fails the test with the timeout reason.
	 */
	public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	public final BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			TestDoneFromSecondActivity();
		}
	};

	/**
	 * Handles the second screen's cancel broadcast. It reports ABORTED with the back-key reason
	 * whichever of that screen's skip, abort, back or pause paths sent it, then closes both
	 * screens.
	 */
	public void TestDoneFromSecondActivity() {
		if (!bIsTestFinished) {

			bIsTestFinished = true;
			
			mDiagnosticsProxy.done(
					new DiagnosticsResultBuilder()
							.result(DiagnosticsResultBuilder.Results.ABORTED)
							.reason("Back key pressed"));

			cleanup();
			ACChargingTest2.CloseACChargingTest2();
			((ACChargingTest) ctx).finish();

		}
	}

	/**
	 * Passes the title, the second-step instructions and the toolbar flag as extras. If reading
	 * the parameters throws, the fixed header and instructions are used and the toolbar extra is
	 * left out, which ACChargingTest2 reads as false.
	 */
	private void startSecondActivity(Class<?> calledActivity) {		
		Intent intent = new Intent(ACChargingTest.ctx, calledActivity);
		try {
			intent.putExtra(
					"header",
					m_jsonTestParams.optString("testTitle",
							"AC Charging Test"));
			intent.putExtra(
					"instructions",
					m_jsonTestParams.optString("testInstructions02",
							"Disconnect the charger cable to complete the test."));

			intent.putExtra(
					"showBottomToolbar",
					m_bShowBottomToolbar);

		} catch (Exception e) {
			intent.putExtra(
					"header",
					"AC Charging Test");
			intent.putExtra(
					"instructions",
					"Disconnect the charger cable to complete the test.");
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Set before the start call so that cleanup knows to close the second screen.
		bIsSecondActivityOpened = true;
		ACChargingTest.ctx.startActivity(intent);
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = this.getString(R.string.ac_charger_test_header);
		m_testInsturcionsStr = this.getString(R.string.ac_charger_test_instructions);
		// Default timeout in seconds. The timer that is actually armed reads the "timeout"
		// parameter in internalOnTestStart.
		m_testTimeout = 30;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject json_params) {
		super.OverrideTestDefaultParams(json_params);
		// Any exception here is swallowed, so a failure on an early key leaves the later keys and
		// the toolbar flag unset.
		try {
			if (json_params.has("testInstructions01")) {
				String testInstructions01Str = json_params.getString("testInstructions01");
				// replaceAll takes a regex, but "<br/>" holds no special characters, so each
				// literal tag becomes a newline: "Plug in<br/>the charger" becomes "Plug in\nthe
				// charger".
				testInstructions01Str = testInstructions01Str.replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions01", testInstructions01Str);
			} else {
				m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
			}
			
			if (json_params.has("testInstructions02")) {
				String testInstructions02Str = json_params.getString("testInstructions02");
				testInstructions02Str = testInstructions02Str.replaceAll("<br/>", "\n");
				m_jsonTestParams.put("testInstructions02", testInstructions02Str);
			} else {
				m_jsonTestParams.put("testInstructions02", "Disconnect the charger cable to complete the test.");
			}
			
			m_bShowBottomToolbar = json_params.optBoolean("showBottomToolbar", false);
		} catch (Exception e) {
		}
	}
	
	/**
	 * If either key is missing, getString throws; the built-in strings then go only into views
	 * that are still empty, so a title already set from JSON is kept.
	 */
	public void OverrideTexts() {
		try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams.getString("testInstructions01"));
		}
		catch (Exception e) {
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
		if (!bIsTestFinished) {
			bIsTestFinished = true;

			cleanup();

			mDiagnosticsProxy.done(
					new DiagnosticsResultBuilder()
							.result(DiagnosticsResultBuilder.Results.ABORTED)
							.reason(TestLibraryActivity.m_cancelMsg));
			
			finish();
		}
	}

	@Override
	public void internalOnTestSkip() {
		if (!bIsTestFinished) {
			bIsTestFinished = true;

			cleanup();
			
			mDiagnosticsProxy.done(
					new DiagnosticsResultBuilder()
							.result(DiagnosticsResultBuilder.Results.SKIPPED)
							.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));

			finish();
		}
	}

	@Override
	public void internalOnTestStart(JSONObject json_params) {
		// Initializing default texts
		InitTestDefaultParams();
		
		// Overriding the default texts
		OverrideTestDefaultParams(json_params);		
		
		// Applying the texts to the views
		OverrideTexts();
		
		// State is reset on each start, so a rerun does not inherit an AC detection, an opened
		// second screen or a previous cancel message.
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
		
		m_connectedAC = false;
		m_ConnectedScreenAC = false;
		bIsSecondActivityOpened = false;
		timer = Executors.newSingleThreadScheduledExecutor();
		TestLibraryActivity.m_cancelMsg = "";
		
		// registers the broadcast receivers:
		ctx.registerReceiver(receiverOnBatteryChanged, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		ctx.registerReceiver(disconnectedReceiverFromUsb,
				new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster,
				new IntentFilter("cancelSecondPageAC"));
		
		// If "timeout" is missing or is not an integer, the exception is swallowed and no timeout
		// is armed, so the test waits for the charger or a cancel.
		try {
			timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"),
					TimeUnit.SECONDS);
		} catch (Exception timerEx) {
		}
	}
	
	/**
	 * Each unregister has its own try, so a receiver that was never registered does not stop the
	 * rest. The second screen is closed only if it was opened.
	 */
	private void cleanup() {
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		
		try {
			ctx.unregisterReceiver(receiverOnBatteryChanged);
		} catch (Exception ex) {
			app.logging.LogUtil.logError("[ACChargingTest] (cleanup) failed to unregister battery receiver, Exception: " + ex);
		}

		try {
			ctx.unregisterReceiver(disconnectedReceiverFromUsb);
		} catch (Exception ex) {
			app.logging.LogUtil.logError("[ACChargingTest] (cleanup) failed to unregister usb receiver, Exception: " + ex);
		}

		try {
			localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
		} catch (Exception ex) {
			app.logging.LogUtil.logError("[ACChargingTest] (cleanup) failed to unregister second class receiver, Exception: " + ex);
		}

		if (timer != null && !timer.isShutdown()) {
			timer.shutdownNow();
		}

		try {
			if (bIsSecondActivityOpened) {
				ACChargingTest2.CloseACChargingTest2();
			}
		} catch (Exception ex) {
			app.logging.LogUtil.logError("[ACChargingTest] (cleanup) failed to CloseACChargingTest2, Exception: " + ex);
		}

	}
	
	/**
	 * isTimeout only picks the failure reason and is ignored when isSuccess is true. For example,
	 * the timer calls (false, true), which reports FAIL with the timeout reason.
	 */
	@Override
	public void internalTestDone(boolean isSuccess, boolean isTimeout) {
		if (!bIsTestFinished) {
			bIsTestFinished = true;
			
			cleanup();
			
			if (isSuccess) {
				mDiagnosticsProxy.done(
						new DiagnosticsResultBuilder()
								.result(DiagnosticsResultBuilder.Results.PASS)
								.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
			} else {
				mDiagnosticsProxy.done(
						new DiagnosticsResultBuilder()
								.result(DiagnosticsResultBuilder.Results.FAIL)
								.reason(isTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
			}

			((ACChargingTest) ctx).finish();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_diagnostics_generic);

		this.header = (TextView) findViewById(R.id.generic_text_header);
		// loading the font from the assets:
		Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		this.header.setTypeface(typeface);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		mTextStatus = (TextView) this.findViewById(R.id.generic_text_instructions);

		try {
			ImageView contacts, battery;
			battery = (ImageView) this.findViewById(R.id.generic_icon);
			// Picture drawables from the SVGs are drawn on a software layer. Failures loading
			// either image are swallowed, so the screen still opens.
			battery.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
			contacts = (ImageView) this
					.findViewById(R.id.generic_image_full);
			contacts.setImageDrawable(m_ResourceLoader
					.GetSVGResourceFromDevice("battery_contact.svg").createPictureDrawable());
			battery.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			contacts.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			// svg file not found or display context is almost ready
		}
		
		// Assigned before the proxy is told the screen is ready, since receiver registration and
		// finish both go through ctx.
		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		app.logging.LogUtil.logError("[ACChargingTest] (onBackPressed) in back key pressed");
		// The cancel message is set first because internalOnTestCancel uses it as the abort
		// reason.
		TestLibraryActivity.m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}
	
	@Override
	public void onTestCancelBackKey() {
		// Same order as onBackPressed: the reason must be set before the cancel reports it.
		TestLibraryActivity.m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}
	
}
