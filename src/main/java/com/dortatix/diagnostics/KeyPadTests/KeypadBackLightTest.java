/*
 * Runs a keypad backlight check: after the test starts, a background thread repeatedly acquires
 * and releases a wake lock that wakes the screen, pausing two seconds after each change so the
 * user can watch the backlight flicker. Afterwards it asks on the main thread whether the flicker
 * was seen. An answer, a timeout, a cancel, a skip or missing hardware each ends in a
 * DiagnosticsProxy.done report followed by finish(). Three static single-thread executors hold the
 * start delay and the pending timeouts. internalOnTestStart must run before the thread starts,
 * because it sets the flicker count and creates the wake lock.
 */
package com.dortatix.diagnostics.KeyPadTests;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeypadBackLightTest extends TestLibraryActivity implements
		DiagnosticsInterface {

	/**
	 * Set in onCreate and used by the flicker thread and the main-thread prompt, so it is always
	 * this activity.
	 */
	public static Context ctx;
	/**
	 * Set only by internalOnTestCancel; the flicker loop checks it before each step, and once it
	 * is set no prompt is shown.
	 */
	public boolean m_testCanceled;
	public PowerManager.WakeLock m_wakeLock;

	public final int m_timeToStartBackLightTesting = 3;
	/**
	 * These executors are static and shared by every instance; cleanup shuts down any that are
	 * non-null.
	 */
	public static ScheduledExecutorService keyPadTestTimer;
	public static ScheduledExecutorService timer;
	public static ScheduledExecutorService alertTimer;

	/**
	 * Number of flicker steps done so far: even steps turn the light on, odd steps turn it off.
	 */
	public int m_buttonsFlickerTime;
	public int m_maxFlickerTimes;
	public final int m_timeBetweenBackLightFlickerInMili = 2000;

	public TextView header;
	public TextView mTextStatus;

	/**
	 * Each step blocks for 2000 ms, so with m_maxFlickerTimes = 6 the loop runs on, off, on, off,
	 * on, off and takes about 12 s. After the loop any remaining hold on the wake lock is
	 * released, and the question is asked only if the test was not cancelled.
	 */
	public final Thread backLightThread = new Thread(new MCERunnable(mThrowableHandler) {
		public void mce_run() {
			while ((!m_testCanceled)
					&& (m_buttonsFlickerTime < m_maxFlickerTimes)) {
				LogUtil.logDebugAlt("[KeypadBackLightTest] m_maxFlicker time is : " + m_maxFlickerTimes);

				if ((m_buttonsFlickerTime % 2) == 0) {
					backlightON(ctx);
				} else {
					backlightOFF(ctx);
				}
				m_buttonsFlickerTime++;
			}
			if (m_wakeLock.isHeld())
				m_wakeLock.release();
			if (!m_testCanceled)
				DisplayTestMessage(true);
		}
	});

	/**
	 * Shared timeout task: the overall timer runs it first, and alertTimer runs it once the
	 * question is shown. Either way it ends the test as a timed-out failure.
	 */
	public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {

		public void mce_run() {
			TestDone(false, true);
		}
	};

	/**
	 * Runs on keyPadTestTimer m_timeToStartBackLightTesting seconds after the test starts.
	 */
	public final Runnable testTimer = new MCERunnable(mThrowableHandler) {

		public void mce_run() {
			backLightThread.start();
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostics_generic);

		header = (TextView) findViewById(R.id.generic_text_header);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		ImageView img_i = (ImageView) findViewById(R.id.generic_icon);
		ImageView img_f = (ImageView) findViewById(R.id.generic_image_full);

		try {
			Drawable icon = m_ResourceLoader
					.GetSVGResourceFromDevice("iconkeypad.svg").createPictureDrawable();
			img_i.setImageDrawable(icon);
		} catch (Exception e) {
            LogUtil.logError("[KeypadBackLightTest] (onCreate) failed to handle SVG icon: " + e);
        }

		try {
			Drawable image_f = m_ResourceLoader
					.GetSVGResourceFromDevice("keypad_backlight.svg").createPictureDrawable();
			img_f.setImageDrawable(image_f);
		} catch (Exception e) {
            LogUtil.logError("[KeypadBackLightTest] (onCreate) failed to handle SVG image: " + e);
        }

		// Software layers are set on both images so the SVG picture drawables can be drawn.
		img_i.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		img_f.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		ctx = this;

		mDiagnosticsProxy.ready();

		// A device without a touchscreen reports CANCELED and closes before any test start.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN)) {
			finishHardwareIsntAvailable();
		}

	}

	private void cleanup() {
		if (alertTimer != null)
			alertTimer.shutdownNow();
		if (timer != null)
			timer.shutdownNow();
		if (keyPadTestTimer != null)
			keyPadTestTimer.shutdownNow();
	}

	private void finishHardwareIsntAvailable() {
		cleanup();
		// Reported as CANCELED rather than FAIL, so the missing hardware is not counted against
		// the device.
		String strMsg = "Hardware isn't available";

		if (mDiagnosticsProxy != null)
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.CANCELED)
					.reason(strMsg));

		finish();
	}

	@Override
	public void InitTestDefaultParams() {

		super.InitTestDefaultParams();
		m_testParam1 = 7;
		m_testTitleStr = getString(R.string.keypad_back_light_test_header);
		m_testInsturcionsStr = getString(R.string.keypad_back_light_test_instructions);
		m_testAskTitle = getString(R.string.keypad_back_light_test_askHeader);
		m_testDescriptionStr = getString(R.string.keypad_back_light_test_description);

	}

	/**
	 * If either key is missing, the exception skips the rest. A title that was already set is
	 * kept, and the defaults only fill views that are still empty.
	 */
	public void OverrideTexts() {

		try {
			header.setText(m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(m_jsonTestParams
					.getString("testInstructions"));
		} catch (Exception e) {
			if (header.getText().equals(""))
				header.setText(m_testTitleStr);
			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);
		}
	}

	/**
	 * Returns true when the usable display height equals the real height, meaning no on-screen
	 * navigation bar takes space. On older APIs, if the reflective getRealSize call fails,
	 * realHeight stays 0, so the result is false unless the reported height is also 0.
	 */
	public boolean hasPermanentKeys(Activity activity) {
		boolean hasHardwareKeys = false;
		int realHeight = 0;

		WindowManager windowManager = activity.getWindowManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			realHeight = Screen.getRealScreenSize(activity).y;
			int height = Screen.getScreenSize(activity).y;
			hasHardwareKeys = height == realHeight;
		} else {
			try {
				Display display = windowManager.getDefaultDisplay();
				Point size = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(
						display, size);
				realHeight = size.y;
			} catch (Exception ex) {
                LogUtil.logError("[KeypadBackLightTest] (hasPermanentKeys) failed to get getRealSize: " + ex);
            }

			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			hasHardwareKeys = dm.heightPixels == realHeight;
		}

		return hasHardwareKeys;
	}

	@Override
	public void internalOnTestCancel() {
		// Setting the flag first makes the flicker thread stop at its next loop check, and it will
		// not post the question.
		m_testCanceled = true;
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED).reason(
						m_cancelMsg));
		finish();

	}

	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy
				.done(new DiagnosticsResultBuilder()
						.result(DiagnosticsResultBuilder.Results.SKIPPED)
						.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	@Override
	public void internalOnTestStart(JSONObject test) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(test);
		OverrideTexts();

		m_bIsOnPauseCalledAfterTestDone = false;
		m_cancelMsg = "";

		try {
			// Each configured flicker becomes an on and an off step: a value of 3 gives 6 steps. A
			// missing value gives 4 steps.
			m_maxFlickerTimes = m_jsonTestParams.getInt("testParam01") * 2;
		} catch (Exception e) {
			m_maxFlickerTimes = 2 * 2;
		}

		alertTimer = null;
		m_buttonsFlickerTime = 0;
		PowerManager pm = (PowerManager) ctx
				.getSystemService(Context.POWER_SERVICE);
		// full wake lock that also turns the screen on when acquired
		final int fullWakeLock = 0x1000001a;
		m_wakeLock = pm.newWakeLock(fullWakeLock, "MessageReader");
		// Both executors are created fresh on each start, because cleanup on an earlier run shut
		// them down.
		timer = Executors.newSingleThreadScheduledExecutor();
		keyPadTestTimer = Executors.newSingleThreadScheduledExecutor();
		keyPadTestTimer.schedule(testTimer, m_timeToStartBackLightTesting,
				TimeUnit.SECONDS);

		// Without a usable "timeout" value, the test fails as a timeout after 60 s.
		try {
			timer.schedule(testTimerRunnable,
					m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch (Exception e) {
			timer.schedule(testTimerRunnable,
					60L, TimeUnit.SECONDS);
		}

		// The timers are already scheduled at this point, so cleanup must cancel them before the
		// CANCELED report.
		if (!hasPermanentKeys(this)) {
			cleanup();
			String strMsg = "Hardware isn't available";
			mDiagnosticsProxy
					.done(new DiagnosticsResultBuilder()
							.result(DiagnosticsResultBuilder.Results.CANCELED)
							.reason(strMsg));
			finish();
		}

	}

	@Override
	public void internalTestDone(final boolean bRes, boolean fIsDueToTimeOut) {
		// cleanup stops both the pending timeouts and the start delay, so a late timer cannot
		// report a second result.
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		if (bRes) {
			mDiagnosticsProxy
					.done(new DiagnosticsResultBuilder()
							.result(DiagnosticsResultBuilder.Results.PASS)
							.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		} else {
			mDiagnosticsProxy
					.done(new DiagnosticsResultBuilder()
							.result(DiagnosticsResultBuilder.Results.FAIL)
							.reason(fIsDueToTimeOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON
									: DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}

		finish();
	}

	/**
	 * Both errors are ignored here, including a release when nothing is held, so a flicker step
	 * never stops the loop.
	 */
	private void backlightOFF(Context context) {
		try {
			m_wakeLock.release();
			Thread.sleep(m_timeBetweenBackLightFlickerInMili);
		} catch (Exception e) {
		}
	}

	private void backlightON(Context context) {

		try {
			m_wakeLock.acquire();
			Thread.sleep(m_timeBetweenBackLightFlickerInMili);
		} catch (Exception e) {
		}
	}

	/**
	 * Posts to the main looper because askUser is given the activity context, and the prompt timer
	 * must start there.
	 */
	private void DisplayTestMessage(final boolean fBRes) {

		new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
			public void mce_run() {
				if (fBRes) {
					backlightOFF(ctx);
					try {
						// The passKey and failKey values are inserted as they are, so each must
						// already be a JSON literal such as a quoted string. Otherwise parsing
						// throws, the outer catch skips the question, and the overall timer still
						// ends the test.
						final JSONArray choices = new JSONArray(
								"[{\"caption\" : "
										+ m_jsonTestParams
												.getString("passKey")
										+ ", \"id\" : \"1\"},{\"caption\" :"
										+ m_jsonTestParams
												.getString("failKey")
										+ ", \"id\" : \"2\"}]");

						ResponseCallback callback = new ResponseCallback() {

							@Override
							public void onResponse(JSONObject checkedId) {
								int nId = 0;
								try {
									nId = Integer.parseInt(checkedId.getString("id"));
								} catch (Exception e) { }

								// Only id "1" passes. Any other id, or one that cannot be parsed
								// (which leaves nId at 0), counts as a failure.
								boolean chosenResult = (nId == 1);
								TestDone(chosenResult, false);
							}
						};

						mDiagnosticsProxy
								.askUser(m_jsonTestParams
										.getString("askTitle"),
										m_jsonTestParams
												.getString("askDescription"),
										"normal",
										choices, callback, ctx);
						// the overall test timeout is replaced by the answer timeout
						timer.shutdownNow();

						try {
							// The executor is created before alertTimeout is read, so if that key
							// is missing, the fallback can still schedule a 10 s answer timeout.
							alertTimer = Executors
									.newSingleThreadScheduledExecutor();
							alertTimer.schedule(testTimerRunnable,
									m_jsonTestParams.getInt("alertTimeout"),
									TimeUnit.SECONDS);
						} catch (Exception e) {
							alertTimer.schedule(testTimerRunnable,
									10L,
									TimeUnit.SECONDS);
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The back key counts as an abort, reported with this message.
		m_cancelMsg = "Back key pressed";
		internalOnTestCancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added to the menu, and every selection is consumed and ignored.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
}
