/*
 * Runs a proximity-sensor diagnostic that passes once the sensor reading drops sharply a
 * configured number of times before a timeout fires. onCreate builds the screen, registers a
 * configuration-change receiver, stores the activity in the static ctx and signals ready.
 * internalOnTestStart then reads the JSON parameters, adjusts the instructions and screen
 * brightness for matching devices, detects an unfolded foldable, registers the sensor listener and
 * schedules the timeout. onSensorChanged counts large drops and reports PASS, while testTimer
 * reports a timed-out FAIL. The skip, cancel, cancelled and done paths run cleanup, which
 * unregisters the listener and receiver, restores brightness and stops the shared static timer.
 */
package com.dortatix.diagnostics.Sensors;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.SensorLibraryActivity;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.diagnostics.libraries.Screen;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import lib.graphics.svg.SvgResource;
import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Waiting for some changes in input (in this case approaching the proximity
 * sensor) and reporting the pass result
 */
public class ProximitySensorTest extends com.dortatix.diagnostics.SensorLibraryActivity implements DiagnosticsInterface {
	
	/**
	 * Set to this activity in onCreate; internalTestDone finishes the test through it, so it must
	 * be assigned before the sensor or the timer can end the test.
	 */
	public static Context ctx;
	public TextView header;
	public TextView mTextStatus;
	/**
	 * Single-thread scheduler that holds the pending timeout; cleanup shuts it down and nulls it
	 * so the next start creates a fresh one.
	 */
	public static ScheduledExecutorService timer;
	
	/**
	 * Fires after the timeout and reports a failure flagged as timed out, so the FAIL reason
	 * becomes the timeout reason.
	 */
	public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			internalTestDone(false,true);
		}
	};

	/**
	 * Latest reading expressed as a percentage of the sensor's maximum range.
	 */
	public double currentPercent;
	/**
	 * Number of sharp drops needed to pass, read from testParam03 (default 3, or 3 when reading
	 * the parameters throws).
	 */
	public int mMaxCoverLightSensorTimes;
	/**
	 * Stays true until the pass is reported, so later events that still meet the count cannot
	 * report the result a second time.
	 */
	public boolean bDidntDisplayMsg;
	public int m_testParam3;
	/**
	 * Previous percentage; onCreate starts it at 100, so a first reading of 0 already counts as a
	 * drop.
	 */
	public double lastPercent;
	/**
	 * Counts readings that fell more than 50 percentage points below the previous one.
	 */
	public int mIlluminaceCount;
	public boolean m_showIndication;
	public RelativeLayout m_relativeLayout;

	public String alertTitle = " ";
	public String alertMessage = " ";
	/**
	 * Brightness and brightness mode saved by reduceBrightnessLevel before it changes them, and
	 * written back by revertBrightnessChange.
	 */
	public int currentBrightness;
	public int currentBrightnessState;
	/**
	 * True while the device matches a foldedDevices entry at its unfolded width; it makes the
	 * receiver pull the activity to the front, and the dialog's OK button clears it.
	 */
	public boolean isDeviceStateIsOpen = false;
	/**
	 * Stays null when foldedDevicesDetails is missing, which makes
	 * isFoldedDeviceAndCurrentStateIsOpen return false.
	 */
	public ArrayList<FoldedDeviceDetails> foldedDevices = null;
	/**
	 * Read once at test start; it gates both lowering the brightness and restoring it in cleanup.
	 */
	public boolean hasWriteSettingsPermission = false;

	/**
	 * Sets the defaults that OverrideTestDefaultParams may replace: a 60 second timeout, the
	 * colour indication on, a grey indication colour and 3 required covers.
	 */
	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.proximity_sensor_test_header);
		m_testInsturcionsStr = getString(R.string.proximity_sensor_test_instructions);
		m_testAskTitle = getString(R.string.proximity_sensor_test_askHeader);
		m_testDescriptionStr = getString(R.string.proximity_sensor_test_description);
		m_testTimeout = 60;
		m_testParam2 = true;
		m_testParam1 = "#CCCCCC";
		m_testParam3 = 3;
	}
	
	@Override
	public void OverrideTestDefaultParams(JSONObject test_Params)
	{
		super.OverrideTestDefaultParams(test_Params);
		try {
			// Inserting the default first means initTestKey always finds testParam03, even when
			// the incoming parameters omit it.
			if (!test_Params.has("testParam03")) {
				test_Params.put("testParam03", this.m_testParam3);
			}

			initTestKey("testParam03", test_Params);
		} catch (Exception e) {
			LogUtil.logError("[" + getClass().getSimpleName() + "] (OverrideTestDefaultParams) failed to init testKey " + e );
			try{
				// If initTestKey throws, 3 is written straight into the shared parameters so the
				// later getInt("testParam03") still finds a value.
				TestLibraryActivity.m_jsonTestParams.put("testParam03", 3);
			}catch(Exception e2){
				LogUtil.logError("[" + getClass().getSimpleName() + "] (OverrideTestDefaultParams) failed to put testParam03 " + e );

			}
		}
	}

	/**
	 * Uses the JSON title and instructions; when either is missing, the fallback fills a view with
	 * the default string only if that view is still empty.
	 */
	public void OverrideTexts()
	{	
		try
		{
			header.setText(TestLibraryActivity.m_jsonTestParams.getString("testTitle"));
			mTextStatus.setText(TestLibraryActivity.m_jsonTestParams.getString("testInstructions"));
			}
		catch(Exception ex)
		{
			LogUtil.logError("[" + getClass().getSimpleName() + "] (OverrideTexts) failed to override texts " + ex );
			if (header.getText().equals(""))
				header.setText(m_testTitleStr);
			if (mTextStatus.getText().equals(""))
				mTextStatus.setText(m_testInsturcionsStr);
		}	
	}
	
	/**
	 * Used when the proximity sensor type is known but the device returns no such sensor; it
	 * reports CANCELED, and cleanup runs first so no listener or timer outlives the activity.
	 */
	public void TestCancelled() {
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
		finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		super.onAccuracyChanged(sensor, accuracy);
	}
	
	/**
	 * Each step is guarded on its own, so a failure in one does not skip the rest;
	 * unregisterReceiver throws if the receiver is not registered, and that is only logged.
	 */
	private void cleanup() {
		if (mSensorManager != null) {
			try {
				mSensorManager.unregisterListener(this, mSensor);
			} catch (Exception e) {
				LogUtil.logError("[ProximitySensorTest] (cleanup) Failed to unregister sensor listener." + e);
			}
		}
		// Same condition that lowered the brightness at start, so the brightness is only restored
		// when this test changed it.
		if (hasWriteSettingsPermission && isSamsung10OrAboveDevice()) {
			revertBrightnessChange();
		}
		try {
			unregisterReceiver(configuration);
		} catch (Exception e) {
			LogUtil.logError("[ProximitySensorTest] (cleanup) Failed to unregister receiver." + e);
		}
		// shutdownNow cancels the pending timeout, so it cannot report a FAIL after another result
		// has already been sent.
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
	}
	
	/**
	 * Reports PASS, a timed-out FAIL or a plain FAIL, then releases resources and closes the
	 * activity through the static ctx.
	 */
	@Override
	public void internalTestDone(boolean passed, boolean testTimedOut) {
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		if (passed) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS)
					.reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		}
		else {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL)
					.reason(testTimedOut ?
							DiagnosticsResultBuilder.TEST_TIMEOUT_REASON :
							DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		cleanup();
		((ProximitySensorTest) ProximitySensorTest.ctx).finish();
	}

	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED)
				.reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	@Override
	public void internalOnTestCancel() {
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED)
				.reason(TestLibraryActivity.m_cancelMsg));
		finish();
	}

	/**
	 * The SVG icons are optional: any failure loading them is logged and the test continues
	 * without images.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);

		header = (TextView)findViewById(R.id.generic_text_header);
		Typeface type = TestLibraryActivity.m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		m_relativeLayout = (RelativeLayout)findViewById(R.id.generic_relative_header);	
		header.setTypeface(type);
		mTextStatus = (TextView)findViewById(R.id.generic_text_instructions);
		lastPercent = 100.0d;
		try {
			ImageView icon = (ImageView)findViewById(R.id.generic_icon);
			ImageView fullImage = (ImageView)findViewById(R.id.generic_image_full);
			SvgResource iconSVGResourse = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg");
			SvgResource imageSVGResourse = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("sensorcover.svg");
			icon.setImageDrawable(iconSVGResourse.createPictureDrawable());
			fullImage.setImageDrawable(imageSVGResourse.createPictureDrawable());					
			icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			fullImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch (Exception e){
			LogUtil.logError("[" + getClass().getSimpleName() + "] (onCreate) failed to set SVGs exception " + e);
		}

		// Configuration changes are watched so that an unfolded foldable can bring the test back
		// to the front; cleanup unregisters this receiver.
		IntentFilter configurationIntent = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(configuration, configurationIntent);

		// ctx is assigned before ready(), since a start that follows ready() can lead to
		// internalTestDone, which uses ctx.
		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) 
			return true;
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Order matters: defaults, then the JSON overrides, then the texts, and the alert texts are
	 * loaded before the dialog that may open at the end.
	 */
	@Override
	public void internalOnTestStart(JSONObject m_jsonTestParams) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(m_jsonTestParams);
		OverrideTexts();
		getTextsFromJSON(m_jsonTestParams);
		hasWriteSettingsPermission = hasWritePermission();

		// On matching Samsung models, extra instructions are appended, and the scroll view
		// switches to wrap content so the longer text is not clipped.
		if (isSamsung10OrAboveDevice()) {
			String newInstructions;
			try {
				newInstructions = m_jsonTestParams.getString("samsung10Instructions");
			} catch (Exception e) {
				newInstructions = getString(R.string.proximity_sensor_test_samsung_10_instructions);
			}
			Toast.makeText(this, newInstructions, Toast.LENGTH_LONG).show();
			mTextStatus.setText(mTextStatus.getText() + "\n" + newInstructions);
			ScrollView scrollView = findViewById(R.id.generic_scroll_instructions);
			ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			scrollView.setLayoutParams(layoutParams);
			if (hasWriteSettingsPermission) {
				reduceBrightnessLevel();
			}
		}

		// Stays null when the key is missing, and isVerticalInstructionsNeeded then returns false.
		String verticalInstModels = null;
		try {
			verticalInstModels = m_jsonTestParams.getString("verticalInstructionModels");
		} catch (JSONException e1) {
			LogUtil.logError("[ProximitySensorTest] (internalOnTestStart) failed to get verticalInstructionModels " + e1);
		}

		if (isVerticalInstructionsNeeded(verticalInstModels)) {
			String verticalInstruction;
			try {
				verticalInstruction = m_jsonTestParams.getString("verticalInstructions");
			} catch (Exception e) {
				verticalInstruction = getString(R.string.proximity_sensor_test_vertical_instructions);
			}

			// Replaces the whole instruction text, including any Samsung text appended above.
			mTextStatus.setText(verticalInstruction);
			Toast.makeText(this, verticalInstruction, Toast.LENGTH_LONG).show();
		}
		// foldedDevicesDetails is a JSON string holding an array; if a later entry is malformed,
		// the list keeps the entries parsed before it.
		try {
			String details = m_jsonTestParams.getString("foldedDevicesDetails");
			JSONArray items=new JSONArray(details);
			foldedDevices = new ArrayList<FoldedDeviceDetails>();
			for (int i=0; i < items.length(); i++) {
				foldedDevices.add(new FoldedDeviceDetails(items.getJSONObject(i)));
				LogUtil.logError("[ProximitySensorTest] (internalOnTestStart) foldedDevicesDetails " + items.get(i).toString());

			}
		} catch (JSONException e) {
			LogUtil.logError("[ProximitySensorTest] (internalOnTestStart) failed to get foldedDevicesList " + e);
		}
		if (isFoldedDeviceAndCurrentStateIsOpen(foldedDevices)) {
			m_bBlockOnPauseBackKeyPressed = true;
			isDeviceStateIsOpen = true;
		}
		TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
		try{
			m_showIndication = CheckBoolean(TestLibraryActivity.m_jsonTestParams.getString("testParam02"));
			bDidntDisplayMsg = true;
			// getSensorNum gives -1 for an unknown name, which aborts with "Wrong parameters"; a
			// known type with no hardware goes to TestCancelled.
			int sensor = SensorLibraryActivity.getSensorNum("PROXIMITY");
			if (sensor>-1){
				mSensor = mSensorManager.getDefaultSensor(sensor);
				if (mSensor != null){
					// Init illuminance count
					mIlluminaceCount = 0;
					// The timer exists before the listener is registered, and the timeout is
					// scheduled for "timeout" seconds.
					timer = Executors.newSingleThreadScheduledExecutor();
					mMaxCoverLightSensorTimes = TestLibraryActivity.m_jsonTestParams.getInt("testParam03");
					mSensorManager.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_NORMAL);
					timer.schedule(testTimer, TestLibraryActivity.m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
				}
				else{
					TestCancelled();
				}
			}
			else{
				mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("Wrong parameters"));
				finish();
			}
		}
		
		catch (Exception e) {
			// Any exception above, such as a missing testParam02 or a non-integer testParam03,
			// falls back to 3 covers, a 60 second timeout and the proximity type; m_showIndication
			// then keeps its earlier value, which is false in a new activity.
			mMaxCoverLightSensorTimes = 3;
			bDidntDisplayMsg = true;
			if (mSensor == null) {
				mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			}
			if (mSensor != null) {
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (timer == null) {
				timer = Executors.newSingleThreadScheduledExecutor();
			}
			timer.schedule(testTimer, 60, TimeUnit.SECONDS);
		}
		// The dialog opens after the sensor and timer have started, so the timeout keeps running
		// while it is shown.
		if (isDeviceStateIsOpen) {
			alertDialog();
		}
	}

	/**
	 * Example: with a maximum range of 5, a reading of 0 gives 0%, a delta of -100 from 100%, so
	 * the count rises and the colour switches on; a reading of 5 gives 100%, a delta of +100, and
	 * the background turns white again. Deltas between -50 and 50 change nothing but still update
	 * lastPercent.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		super.onSensorChanged(event);
        currentPercent = (event.values[0]*100.0f)/mSensor.getMaximumRange();

		double deltaPII = currentPercent - lastPercent;
		if (deltaPII < -50) {
			mIlluminaceCount++;
			if(m_showIndication)
				changeBackgroundColorIndication();
		}
		else if (deltaPII > 50){
			if(m_showIndication)
				changeBackgroundColorBackIndication();
		}

		// The timer is stopped before reporting so the timeout cannot also fire; a required count
		// of 0 passes on the first event.
		if ((mIlluminaceCount >= mMaxCoverLightSensorTimes) && bDidntDisplayMsg) {
			bDidntDisplayMsg = false;
			changeBackgroundColorBackIndication();
			if (timer != null) {
				timer.shutdownNow();
			}
			internalTestDone(true,false);
		}
		lastPercent = currentPercent;
	}
	
	/**
	 * Colour.parseColor throws on an unparseable testParam01, and that is only logged, leaving the
	 * background as it was.
	 */
	private void changeBackgroundColorIndication(){
		try {
			m_relativeLayout.setBackgroundColor(Color.parseColor(TestLibraryActivity.m_jsonTestParams.getString("testParam01")));
			getWindow().getDecorView().setBackgroundColor(Color.parseColor(TestLibraryActivity.m_jsonTestParams.getString("testParam01")));
		} catch (Exception e) {
			LogUtil.logError("[" + getClass().getSimpleName() + "] (ChangeBackgroundColorIndication) failed to change backgroundColor " + e);
		}
	}
	
	private void changeBackgroundColorBackIndication(){
		try {
			m_relativeLayout.setBackgroundColor(Color.WHITE);
			getWindow().getDecorView().setBackgroundColor(Color.WHITE);
		} catch (Exception e) {
			LogUtil.logError("[" + getClass().getSimpleName() + "] (ChangeBackgroundColorBackIndication) failed to change backgroundColor " + e);
		}
	}

	/**
	 * Only the exact strings "false" and "FALSE" give false; anything else, such as "False" or
	 * "0", gives true.
	 */
	private boolean CheckBoolean(String input){
		switch(input){
			case "false":
			case "FALSE":
				return false;
			default:
				return true;
		}
	}

	/**
	 * The dialog theme is chosen by SDK level; OK only clears the open flag, while Cancel and the
	 * back key abort the test with "userCancel". Touching outside does not cancel it.
	 */
	private void alertDialog() {
		 AlertDialog.Builder builderAlert;
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			builderAlert = new AlertDialog.Builder(this);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builderAlert = new AlertDialog.Builder(this,R.style.Theme_AppCompat_DayNight_Dialog_Alert);
		} else {
			builderAlert = new AlertDialog.Builder(this,AlertDialog.THEME_TRADITIONAL);
		}

		builderAlert.setTitle(alertTitle);
		builderAlert.setMessage(alertMessage);
		builderAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					isDeviceStateIsOpen = false;
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					TestLibraryActivity.m_cancelMsg = "userCancel";
					internalOnTestCancel();
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
				}
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TestLibraryActivity.m_cancelMsg = "userCancel";
				internalOnTestCancel();
			}
		});

		AlertDialog dialog = builderAlert.create();
		dialog.setCanceledOnTouchOutside(false);
		try {
			dialog.show();
		} catch (Exception e) {
			LogUtil.logError("Alert Exception " + e);
		}
	}

	/**
	 * When the configuration changes, for example on folding, and the open flag is still set, the
	 * receiver relaunches this activity to the front.
	 */
	public final BroadcastReceiver configuration = new BroadcastReceiver() {
		@Override
		public void onReceive(Context cont, Intent intn) {
			if (isDeviceStateIsOpen) {
				bringAppToFront();
			}
		}
	};

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses the running instance instead of stacking a new one; from
	 * Android S a PendingIntent must state its mutability, hence FLAG_IMMUTABLE there.
	 */
	private void bringAppToFront() {
		Intent notificationIntent = new Intent(getApplicationContext(), ProximitySensorTest.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
		PendingIntent intent = PendingIntent.getActivity(this.getApplicationContext(), 0,
				notificationIntent, flag);
		try {
			intent.send();
		} catch (PendingIntent.CanceledException e) {
			LogUtil.logError("[ProximitySensorTest] (bringAppToFront) failed to bring app to front Exception: " + e);
		}
	}

	/**
	 * One entry from foldedDevicesDetails: a model substring and the width that
	 * Screen.getScreenWidth reports when the device is unfolded. The constructor throws if either
	 * key is missing.
	 */
	public class FoldedDeviceDetails {
		public String model;
		public int unfoldedWidth;

		public FoldedDeviceDetails(JSONObject foldedDeviceJson) throws JSONException {
			this.model = foldedDeviceJson.getString("model");
			this.unfoldedWidth = foldedDeviceJson.getInt("unfoldedWidth");
		}

		public String getModel() {
			return model;
		}

		public int getUnfoldedWidth() {
			return unfoldedWidth;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public void setUnfoldedWidth(int unfoldedWidth) {
			this.unfoldedWidth = unfoldedWidth;
		}
	}

	/**
	 * Example: "SM-G973F" keeps the digits "973", which lies in [970, 999), so it returns true;
	 * "SM-N975U1" keeps "9751" and returns false. A digit string too long for an int fails to
	 * parse, leaving 0, which returns false.
	 */
	private boolean isSamsung10OrAboveDevice() {
		if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("samsung") ||
				Build.BRAND.toLowerCase(Locale.ENGLISH).equals("samsung")) {
			if (Build.MODEL.toLowerCase(Locale.ENGLISH).contains("sm-g") ||
					Build.MODEL.toLowerCase(Locale.ENGLISH).contains("sm-n")) {
				String modelId = Build.MODEL.replaceAll("\\D+","");
				int modelNumber = 0;
				try {
					modelNumber = Integer.parseInt(modelId);
				} catch (Exception e) {
					LogUtil.logError("[" + getClass().getSimpleName() + "] (isSamsung10OrAboveDevice) failed to parse model number " + e);
				}

				if (modelNumber >= 970  &&
						modelNumber < 999) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so older versions short-circuit and return
	 * false.
	 */
	private boolean hasWritePermission() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Settings.System.canWrite(this);
	}

	/**
	 * Automatic mode is switched to manual first so the system keeps the value written here; the
	 * old brightness is saved before 51 of 255 is written, and the window gets 51/255 = 0.2.
	 */
	private void reduceBrightnessLevel() {
		int brightness;
		try {
			currentBrightnessState = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (currentBrightnessState != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ) {
				try	{
					Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				} catch (Exception e) {
					LogUtil.logError("[" + getClass().getSimpleName() + "] (reduceBrightnessLevel) Exception1: " + e);
				}
			}
			currentBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
			brightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
			WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
			float brightness_in_float = brightness/(float)255;
			layoutpars.screenBrightness = brightness_in_float;
			getWindow().setAttributes(layoutpars);
		} catch (Exception e) {
			LogUtil.logError("[" + getClass().getSimpleName() + "] (reduceBrightnessLevel) Exception2: " + e);
		}
	}

	/**
	 * The brightness is written back only if the saved value differs from 51, and the mode only if
	 * the saved mode is non-zero, that is, not manual.
	 */
	private void revertBrightnessChange() {
		if (this.currentBrightness != 51) {
			try {
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, this.currentBrightness);
			} catch (Exception e) {
				LogUtil.logError("[" + getClass().getSimpleName() + "] (revertBrightnessChange) Exception: " + e);
			}
		}
		if (this.currentBrightnessState != 0) {
			try {
				Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, this.currentBrightnessState);
			} catch (Exception e) {
				LogUtil.logError("[" + getClass().getSimpleName() + "] (revertBrightnessChange) Exception2: " + e);
			}
		}
	}

	/**
	 * Each alert text falls back to its string resource on its own, so a missing title does not
	 * affect the message.
	 */
	private void getTextsFromJSON(JSONObject m_jsonTestParams) {
		try {
			alertTitle = m_jsonTestParams.getString("alertTitle");
		} catch (JSONException e) {
			alertTitle = getString(R.string.proximity_test_alert_header);
			LogUtil.logError("[" + getClass().getSimpleName() + "] (getTextsFromJSON) Failed to get alertTitle text");
		}

		try {
			alertMessage = m_jsonTestParams.getString("alertMessage");
		} catch (JSONException e) {
			alertMessage = getString(R.string.proximity_alert_message);
			LogUtil.logError("[" + getClass().getSimpleName() + "] (getTextsFromJSON) Failed to get alertMessage text");
		}
	}

	/**
	 * The whole parameter is treated as one substring of the model: "sm-a5" matches "SM-A505F",
	 * because both sides are lowercased.
	 */
	private boolean isVerticalInstructionsNeeded(String verticalInstModels) {
		if (verticalInstModels == null ) {
			return false;
		}
		return Build.MODEL.toLowerCase().contains(verticalInstModels.toLowerCase());
	}

	/**
	 * Returns true at the first entry whose model is contained in Build.MODEL and whose width
	 * equals the current screen width exactly; any other width, such as the folded one, gives
	 * false.
	 */
	private boolean isFoldedDeviceAndCurrentStateIsOpen(ArrayList<FoldedDeviceDetails> foldedDevices ) {
		int width = 0 ;
		if (foldedDevices == null) {
			return false;
		}

		width = Screen.getScreenWidth(this);
		for (int i=0; i<foldedDevices.size();i++) {
			if (Build.MODEL.toLowerCase().contains((foldedDevices.get(i).model).toLowerCase())) {
				if (width == foldedDevices.get(i).unfoldedWidth) {
					return true;
				}
			}
		}

		return false;
	}
}
