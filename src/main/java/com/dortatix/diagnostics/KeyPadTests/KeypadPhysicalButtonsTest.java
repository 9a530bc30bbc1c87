package com.dortatix.diagnostics.KeyPadTests;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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

/**
 * Physical buttons check: the user presses the volume up and volume down buttons; once both key
 * presses have reached the screen the test passes, otherwise it fails when "timeout" runs out.
 */
public class KeypadPhysicalButtonsTest extends TestLibraryActivity implements
		DiagnosticsInterface {

	public static ScheduledExecutorService timer;
	public boolean m_bVolumeUpPressed;
	public boolean m_bVolumeDownPressed;
	public boolean m_bStarted;

	public TextView header;
	public TextView mTextStatus;

	public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {

		public void mce_run() {
			TestDone(false, true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_keypad_physical_buttons);

		header = (TextView) findViewById(R.id.physicalButtonkKeyPadHeader);
		mTextStatus = (TextView) findViewById(R.id.physicalButtonkeyPadInstuctionsK);
		header.setTypeface(m_ResourceLoader.LoadFont("SEGOEUI.TTF"));
		ImageView img_i = (ImageView) findViewById(R.id.displayIconPhysicalButtonKeypad);
		ImageView img_f = (ImageView) findViewById(R.id.displayIconPhysicalButtonKeypad2);

		try {
			img_i.setImageDrawable(m_ResourceLoader
					.GetSVGResourceFromDevice("iconkeypad.svg").createPictureDrawable());
			img_f.setImageDrawable(m_ResourceLoader
					.GetSVGResourceFromDevice("keypad_backlight.svg").createPictureDrawable());
		} catch (Exception e) {
            LogUtil.logError("[KeypadPhysicalButtonsTest] (onCreate) failed to handle SVG: " + e);
        }

		img_i.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		img_f.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mDiagnosticsProxy.ready();
	}

	private void cleanup() {
		m_bIsOnPauseCalledAfterTestDone = true;
		if (timer != null)
			timer.shutdownNow();
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.keypad_physical_test_header);
		m_testInsturcionsStr = getString(R.string.keypad_physical_test_instructions);
	}

	public void OverrideTexts() {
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

	@Override
	public void internalOnTestCancel() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
				.result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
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
		m_bVolumeUpPressed = false;
		m_bVolumeDownPressed = false;

		timer = Executors.newSingleThreadScheduledExecutor();
		timer.schedule(testTimerRunnable, m_jsonTestParams.optInt("timeout", 60), TimeUnit.SECONDS);
		m_bStarted = true;
	}

	@Override
	public void internalTestDone(final boolean bRes, boolean fIsDueToTimeOut) {
		cleanup();
		if (bRes) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.PASS)
					.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
					.result(DiagnosticsResultBuilder.Results.FAIL)
					.reason(fIsDueToTimeOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON
							: DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		finish();
	}

	/**
	 * The volume keys are taken by the test (the volume does not change); each press is marked,
	 * and the test passes once both have been pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
			return super.onKeyDown(keyCode, event);

		if (m_bStarted) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				m_bVolumeUpPressed = true;
			else
				m_bVolumeDownPressed = true;
			mTextStatus.append("\n" + KeyEvent.keyCodeToString(keyCode));
			if (m_bVolumeUpPressed && m_bVolumeDownPressed)
				TestDone(true, false);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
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
