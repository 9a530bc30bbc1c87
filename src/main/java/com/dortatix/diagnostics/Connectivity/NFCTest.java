/*
 * Runs an interactive NFC test that passes when any tag is read while the activity is in the
 * foreground. onCreate builds the screen and checks the NFC permission before calling ready(), and
 * internalOnTestStart then checks hardware, reads texts and the timeout, and makes sure NFC is on.
 * If NFC is off, it is switched on through reflection when WRITE_SECURE_SETTINGS is granted.
 * Otherwise a dialog leads to the system NFC settings, and onActivityResult resumes the test from
 * there. onResume and onPause register and unregister foreground dispatch so tags arrive in
 * onNewIntent. Tag, timeout, cancel and skip each run cleanup, which stops the timer, closes the
 * dialog and turns NFC back off if this test turned it on.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCTest extends TestLibraryActivity {
	/**
	 * Matched in onActivityResult to recognise the return from the NFC settings screen.
	 */
	public static final int REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE = 1234;

	public	TextView mTextStatus;
	public	TextView header;
	public NfcAdapter mNfcAdapter;
	public IntentFilter [] nfcIntentFilter;
	public PendingIntent pendingIntent;

	public int JSONTimeoutValue;
	/**
	 * Set only when the permission is granted; if it stays false, internalOnTestStart cancels with
	 * a hardware message.
	 */
	public boolean isHardwareAvailable = false;

	/**
	 * This flag and permissionNotGranted make internalOnTestCancel report CANCELED instead of
	 * ABORTED.
	 */
	public boolean isCanceledByUser = false;
	public NfcManager mNfcManager;
	public boolean permissionNotGranted = false;

	public static ScheduledExecutorService testTimer;
	public String alertTitle = "";
	public String alertMessage = "";
	public AlertDialog alert;
	/**
	 * True only when changeNFCStatus switched NFC on, so cleanup turns it off again only in that
	 * case.
	 */
	public boolean isNFCTurnedOnDuringTest = false;

	/**
	 * Runs on the timer executor thread, which is why cleanup posts the NFC switch-off to the UI
	 * thread.
	 */
	public Runnable testTimeout = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false, true);
		}
	};

	private void intentFilters() {
		IntentFilter t = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter nd = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

		nfcIntentFilter = new IntentFilter[] { t, td, nd };
		int flag = 0;

		// From API 31 a PendingIntent must state its mutability, and a mutable one lets the system
		// add the tag extras to the intent.
		if (Build.VERSION.SDK_INT >= 31) {
			flag = PendingIntent.FLAG_MUTABLE;
		}

		// SINGLE_TOP makes a scanned tag reach this instance through onNewIntent instead of
		// starting a new activity.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, NFCTest.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);
	}
	
	private void setLayout() {

		header = (TextView) findViewById(R.id.generic_text_header);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

		ImageView image = (ImageView) findViewById(R.id.generic_icon);
		try {
			image.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
			image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			LogUtil.logError("[NFCTest] Error parsing SVG: " + e);
		}

		ImageView drawableImage = (ImageView) findViewById(R.id.generic_image_full);
		try {
			Drawable drawable = m_ResourceLoader.GetDrawableResourceFromDevice("ic_nfc.png");
			drawableImage.setImageDrawable(drawable);
			drawableImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception e) {
			LogUtil.logError("[NFCTest] Error get drawable: " + e);
		}
	}

	@Override
 	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView, which is why it comes here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_diagnostics_generic);
		setLayout();
		checkNFCPermission();
	}

	private boolean checkNFCFunctionality() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		return adapter != null;
	}

	/**
	 * Returns false both when NFC is off and when the lookup throws.
	 */
	private boolean checkNFCEnabled() {
		mNfcManager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);

		try {
			NfcAdapter adapter = mNfcManager.getDefaultAdapter();
			return adapter != null && adapter.isEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	private void checkNFCPermission() {

		// Without the permission the proxy is still told it is ready, and the test is then
		// cancelled at once with "Missing Permission".
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
			permissionNotGranted = true;
			m_cancelMsg = "Missing Permission";
			mDiagnosticsProxy.ready();
			internalOnTestCancel();
		} else {
			isHardwareAvailable = checkNFCFunctionality();
			mDiagnosticsProxy.ready();
		}
	}

	private void initTestTimer() {
		testTimer = Executors.newSingleThreadScheduledExecutor();
		// JSONTimeoutValue must already be set by internalOnTestStart, where it is 15 if the JSON
		// has no "timeout".
		testTimer.schedule(testTimeout, JSONTimeoutValue, TimeUnit.SECONDS);
	}

	private void cleanup() {
		if (testTimer != null) {
			testTimer.shutdownNow();
		}

		if (alert != null) {
			alert.dismiss();
		}

		// Disabling is posted to the UI thread because cleanup can run on the timer thread.
		if (isNFCTurnedOnDuringTest) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeNFCStatus(getApplicationContext(), false);
				}
			});
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A tag of any technology counts as a pass; intents without a tag are ignored.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			internalTestDone(true, false);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		intentFilters();
		// mNfcAdapter stays null until an adapter has been looked up, so dispatch is registered
		// only on resumes after that.
		if (mNfcAdapter != null) {
			try {
				mNfcAdapter.enableForegroundDispatch(this, pendingIntent, nfcIntentFilter, null);
			} catch (Exception e) {
				LogUtil.logError("[NFCTest] (onResume) failed to enableForegroundDispatch");
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (mNfcAdapter != null) {
			try {
				mNfcAdapter.disableForegroundDispatch(this);
			} catch (Exception e) {
				LogUtil.logError("[NFCTest] (onPause) failed to disableForegroundDispatch");
			}
		}
	}
	
	@Override
 	public void onDestroy() {
		LogUtil.logError("onDestroy");
		
		super.onDestroy();

		if(alert != null) {
			alert.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE) {
			// NFC is checked again on return from settings. If it is still off, the dialog is
			// shown again, so the loop ends only when NFC is on or the user cancels.
			if (checkNFCEnabled()) {
				mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
				initTestTimer();
			} else {
				alertDialog();
			}
		}
	}

	private void alertDialog() {
		m_bBlockOnPauseBackKeyPressed = true;
		AlertDialog.Builder builder;

		// Below API 28 the theme is chosen explicitly: the AppCompat alert theme from API 26 and
		// the traditional theme before that.
		if (Build.VERSION.SDK_INT < 28) {
			int theme = Build.VERSION.SDK_INT >= 26 ? R.style.Theme_AppCompat_DayNight_Dialog_Alert : AlertDialog.THEME_TRADITIONAL;
			builder = new AlertDialog.Builder(this, theme);
		} else {
			builder = new AlertDialog.Builder(this);
		}

		builder.setTitle(alertTitle);
		builder.setMessage(alertMessage);
		builder.setPositiveButton("Enable NFC", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int ok) {
				try {
					// Opens the system NFC settings, and the result comes back to onActivityResult
					// with this request code.
					startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK), REQUEST_CODE_FOR_ENABLE_NFC_TOGGLE);
				} catch (Exception e) {
					LogUtil.logError("[NFCTest] (alertDialog) Exception_1: " + e);
					dialog.dismiss();
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					m_cancelMsg = "Test canceled by user";
					isCanceledByUser = true;
					// Marked as user-cancelled so internalOnTestCancel reports CANCELED.
					internalOnTestCancel();
				} catch (Exception e) {
					LogUtil.logError("[NFCTest] (alertDialog) Exception_2: " + e);
					dialog.dismiss();
				}

				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				m_cancelMsg = "Test canceled by user";
				isCanceledByUser = true;
				internalOnTestCancel();
			}
		});

		alert = builder.create();

		// Touching outside does not close the dialog; it ends through a button or through back,
		// which calls onCancel.
		alert.setCanceledOnTouchOutside(false);
		try {
			alert.show();
		} catch (Exception e) {
			LogUtil.logError("[NFCTest] (alertDialog) Alert Exception " + e);
		}
	}

	private void getTextsFromJSON(JSONObject jsonParams) {
		try {
			// Each key falls back on its own, so a missing testTitle does not affect the other
			// three texts.
			header.setText((String) jsonParams.getString("testTitle"));
		} catch (JSONException e) {
			header.setText("NFC Test");
			LogUtil.logError("[NFCTest] (internalOnTestStart) Failed to get testTitle text " + e);
		}

		try {
			mTextStatus.setText((String) jsonParams.getString("testInstructions"));
		} catch (JSONException e) {
			mTextStatus.setText(getString(R.string.nfc_interactive_test_instructions));
			LogUtil.logError("[NFCTest] (internalOnTestStart) Failed to get testInstructions text " + e);
		}

		try {
			alertTitle = jsonParams.getString("alertTitle");
		} catch (JSONException e) {
			alertTitle = getString(R.string.nfc_alert_title);
			LogUtil.logError("[NFCTest] (internalOnTestStart) Failed to get alertTitle text " + e);
		}

		try {
			alertMessage = jsonParams.getString("alertMessage");
		} catch (JSONException e) {
			alertMessage = getString(R.string.nfc_alert_message);
			LogUtil.logError("[NFCTest] (internalOnTestStart) Failed to get alertMessage text " + e);
		}
	}

	@Override
	public void internalTestDone(boolean success, boolean timedOut) {
		cleanup();

		if (success) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timedOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}

		finish();
	}

	@Override
	public void internalOnTestCancel() {
		cleanup();

		// CANCELED covers missing hardware, a user refusal and a missing permission. Any other
		// cancel, such as through the base class, is reported as ABORTED.
		if (!isHardwareAvailable || isCanceledByUser || permissionNotGranted) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(m_cancelMsg));
		} else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		}
		finish();
	}

	@Override
	public void internalOnTestSkip() {
		cleanup();

		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	@Override
	public void internalOnTestStart(JSONObject jsonParams) {
		// Start runs inside ready(); without the permission checkNFCPermission cancels right after.
		if (permissionNotGranted) {
			return;
		}

		if (!isHardwareAvailable) {
			m_cancelMsg = "Hardware isn't available";
			internalOnTestCancel();
			return;
		}

		getTextsFromJSON(jsonParams);

		try {
			JSONTimeoutValue = jsonParams.getInt("timeout");
		} catch (JSONException e) {
			LogUtil.logError("[NFCTest] (internalOnTestStart) Failed to get timeout value " + e);
			JSONTimeoutValue = 15;
		}

		// If switching NFC on fails, changeNFCStatus has already shown the dialog, so the timer is
		// not started here and waits for onActivityResult.
		if (!checkNFCEnabled()) {
			isNFCTurnedOnDuringTest = changeNFCStatus(this, true);
			if (!isNFCTurnedOnDuringTest) {
				return;
			}
		}

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		initTestTimer();
	}

	private boolean hasWriteSecureSettingsPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean changeNFCStatus(Context context, boolean state) {
		mNfcManager = (NfcManager) getSystemService(NFC_SERVICE);
		mNfcAdapter =  null;

		if (mNfcManager != null) {
			mNfcAdapter = mNfcManager.getDefaultAdapter();
		}

		mNfcAdapter = NfcAdapter.getDefaultAdapter(context);

		// With no adapter the method returns false without showing the dialog.
		if (mNfcAdapter == null) {
			return false;
		}

		boolean isOperationSucceed = false;
		LogUtil.logError("[NFCTest] (changeNFCStatus) Setting NFC enabled state to: " + state);

		// The reflective call is tried only when WRITE_SECURE_SETTINGS is granted; otherwise
		// isOperationSucceed stays false and the dialog is shown.
		if (hasWriteSecureSettingsPermission()) {
			try {
				// Looks up the no-argument enable or disable method on the adapter's runtime class
				// and reads its Boolean result as success.
				Method setNfcEnabled = Class.forName(mNfcAdapter.getClass().getName()).getDeclaredMethod(state ? "enable" : "disable");
				setNfcEnabled.setAccessible(true);
				isOperationSucceed = (Boolean) setNfcEnabled.invoke(mNfcAdapter);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
				LogUtil.logError("[NFCTest] (changeNFCStatus) Failed to enable / disable NFC toggle " + e);
			}
		}

		if (isOperationSucceed) {
			LogUtil.logError("[NFCTest] (changeNFCStatus) Successfully changed NFC enabled state to " + state);
			return true;
		}

		LogUtil.logError("[NFCTest] (changeNFCStatus) Error setting NFC enabled state to " + state);
		// Any failed switch, including one where reflection threw, falls back to the dialog that
		// asks the user to enable NFC.
		alertDialog();
		return false;
	}
}
