/*
 * Runs a battery drain diagnostic as an Android activity. internalOnTestStart reads the JSON
 * parameters, shows the instructions and takes a first battery sample. The first power-disconnect
 * broadcast starts pressDevice, which switches on several loads, each stopped by its own timer:
 * Bluetooth, full screen brightness, the torch, vibration and a CPU busy loop. It also starts a
 * countdown. When the countdown ends, cleanup releases everything and sets mIsTestFinish, and the
 * next power-connect broadcast compares the battery drop with a threshold and reports pass or
 * fail. Background executors post arg1-coded messages to BatteryDrainHandler so that window and
 * Bluetooth changes run on the main thread.
 */
package com.dortatix.diagnostics.Battery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;
import com.dortatix.diagnostics.Connectivity.BluetoothHandler;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.util.text.concat.StringConcat;
import lib.graphics.svg.SvgResource;

import app.logging.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryDrainTest extends TestLibraryActivity implements DiagnosticsInterface {

    /**
     * Applies changes requested by the executor tasks; the activity is held through a
     * WeakReference, and the class is static so it carries no implicit reference to the activity.
     */
    public static class BatteryDrainHandler extends Handler
    {
        public final WeakReference<BatteryDrainTest> weakReference;
        public final Context handlerContext;
        @Override
        @SuppressLint("MissingPermission")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BatteryDrainTest testRef = weakReference.get();
            // The action travels in msg.arg1 and matches one of the MSG_ constants declared on the
            // activity.
            switch(msg.arg1){
                // Restores the brightness fraction that activateBrightness saved before it forced
                // the window to full brightness.
                case MSG_CHANGE_BRIGHTNESS:
                    WindowManager.LayoutParams layoutParams = testRef.getWindow().getAttributes();
                    layoutParams.screenBrightness = testRef.mCurBrightnessValue;
                    testRef.getWindow().setAttributes(layoutParams);
                    break;
                // Only posted by activateBluetooth when Bluetooth was off before the test; the
                // permission check repeats the one made in onCreate.
                case MSG_DISABLE_BLUETOOTH:
                    if(testRef.mIsBluetoothPermissionAllowed)
                        BluetoothHandler.getInstance(handlerContext).setBluetoothState(false,null);
                    break;
                // Clearing this volatile flag makes the busy loop in overloadCpu exit on its next
                // condition check.
                case MSG_DISABLE_CPU_CALCULATIONS:
                    testRef.mCpuCalculationsEnabled = false;
                    break;
            }

        }
        /**
         * No Looper is passed, so the handler binds to the creating thread's looper; getNewHandler
         * is called from onCreate, which makes that the main thread.
         */
        private BatteryDrainHandler(Context context, BatteryDrainTest testRef) {
            weakReference = new WeakReference<>(testRef);
            this.handlerContext = context;
        }
    }
    public TextView mCounterTV;
    public TextView mHeaderTV;
    public TextView mInstructionsTV;
    public TextView mFooterInstructions;
    public ProgressBar mProgress;
    public ImageView mCheckImage;

    public int mStartMode;
    /**
     * Read from the "timeout" parameter; it falls back to 80 when the parameter is absent or
     * invalid.
     */
    public int mTimeOut;
    /**
     * Volatile because the CPU loop thread reads it while the main thread sets it at countdown
     * end, cancel or skip.
     */
    public volatile boolean mIsTestFinish;

    public String mTestTitle;
    public String mTestInstructions1;
    public String mTestInstructions2;
    public String mTestInstructions3;
    public String mTestInstructions4;

    public Object mTestIllustration1;
    /**
     * Largest allowed battery drop in percentage points; the run passes only if the drop is
     * strictly below this value (default 2).
     */
    public float mTestParam3;
    public long mTestParam4;
    /**
     * Vibration duration in milliseconds (default 60000).
     */
    public long mTestParam5;
    /**
     * Seconds of forced full brightness before the saved value is restored (default 60).
     */
    public int mTestParam6;
    /**
     * Length in seconds of the on-screen countdown that ends the drain phase (default 60).
     */
    public int mTestParam7;
    public int mTestParam8;
    /**
     * Seconds before Bluetooth is switched back off (default 60).
     */
    public int mTestParam9;
    /**
     * Seconds the CPU busy loop runs before it is told to stop (default 60).
     */
    public int mTestParam10;
    public Object mCategoryIcon;

    public Handler mHandler;
    public Context mContext;
    /**
     * Battery percentage taken at test start, or -1 when no battery broadcast is available.
     */
    public float mFirstSample;
    public Camera mCamera;
    /**
     * Brightness saved as a 0–1 fraction so the handler can write it back to the window.
     */
    public float mCurBrightnessValue;
    public SurfaceView mPreview;
    public CameraSurfaceCallback mCameraSurfaceCallback;
    public CountDownTimer mTestTime;
    public BluetoothAdapter mBluetoothAdapter;
    public ScheduledExecutorService mBrightnessTimer;
    public ScheduledExecutorService mBluetoothTimer;
    public ScheduledExecutorService mCpuTimer;
    public CountDownTimer mCountDownTimer;
    public Vibrator mVibrator;
    /**
     * Volatile because it is written by the main thread and read by the busy-loop thread.
     */
    public volatile boolean mCpuCalculationsEnabled;
    public BroadcastReceiver mDisconnectedReceiverFromUsb;
    public BroadcastReceiver mConnectedReceiverFromUsb;
    /**
     * Lets only the first unplug start the loads, and lets a reconnect before the countdown ends
     * be treated as a failure.
     */
    public boolean mIsFirstDisconnect;
    /**
     * Records whether Bluetooth was already on before the test, so the test does not switch off a
     * radio it did not turn on.
     */
    public boolean mIsBluetoothAlreadyEnabled;
    /**
     * Makes cleanup run its body once per test start; internalOnTestStart resets it.
     */
    public boolean bClosedResources;
    public boolean mIsBluetoothPermissionAllowed;

    public static final int MSG_CHANGE_BRIGHTNESS = 1;
    public static final int MSG_DISABLE_BLUETOOTH = 3;
    public static final int MSG_DISABLE_CPU_CALCULATIONS = 4;

    /**
     * Turns on the torch through the legacy Camera API by setting FLASH_MODE_TORCH and starting
     * the preview; any exception is logged and the torch stays off.
     */
    private void CameraFlash5Under(Context context){
        try {
            if(deviceHasFlash()) {
                Camera.Parameters param = mCamera.getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                if (Build.MANUFACTURER.equalsIgnoreCase("lge")) {
                    // When Build.MANUFACTURER matches "lge", an off-screen texture is set as the
                    // preview target before the parameters are applied.
                    SurfaceTexture dummy = new SurfaceTexture(0);
                    mCamera.setPreviewTexture(dummy);
                }

                mCamera.setParameters(param);
                mCamera.startPreview();
            }
        }
        catch (Exception e) {
            LogUtil.logError(StringConcat.joinWithException("[BatteryDrainTest] Error starting flash under 5: ", e));
        }
    }

    /**
     * Each call creates a new single-thread executor, overwrites mBluetoothTimer, and schedules
     * one task mTestParam9 seconds later.
     */
    private void activateBluetooth() {
        mBluetoothTimer = Executors.newSingleThreadScheduledExecutor();
        mBluetoothTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run(){
                // Bluetooth is disabled only when this test found it off; the executor then shuts
                // itself down because the task runs once.
                if(!mIsBluetoothAlreadyEnabled){
                    Message msg = new Message();
                    msg.arg1 = MSG_DISABLE_BLUETOOTH;
                    mHandler.sendMessage(msg);
                }
                if(mBluetoothTimer != null)
                    mBluetoothTimer.shutdownNow();
            }
        }, mTestParam9, TimeUnit.SECONDS);
    }

    /**
     * Saves the current system brightness and forces the window to full brightness, then restores
     * it mTestParam6 seconds later through the handler.
     */
    private void activateBrightness() {
        try {
            // The system setting ranges from 0 to 255, so 128 becomes about 0.502; if the setting
            // is missing, 0.5 is used.
            mCurBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Settings.SettingNotFoundException e) {
            mCurBrightnessValue = 0.5f;
        }
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = 1;
        getWindow().setAttributes(layoutParams);
        mBrightnessTimer = Executors.newSingleThreadScheduledExecutor();
        mBrightnessTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run(){
                Message msg = new Message();
                msg.arg1 = MSG_CHANGE_BRIGHTNESS;
                mHandler.sendMessage(msg);
            }
        }, mTestParam6, TimeUnit.SECONDS);
    }

    /**
     * mCamera must be opened before deviceHasFlash runs, because that check reads its parameters.
     */
    private void activateFlash() {
        mCamera = Camera.open();
        if(deviceHasFlash()){
            // On API 23 and above the torch is switched through the camera2 service; older
            // versions attach the preview surface and use the legacy parameters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                toggleFlashAboveMarshmallow(true);
            } else {
                try {
                    mCameraSurfaceCallback = new CameraSurfaceCallback(mCamera);
                    mPreview.getHolder().addCallback(mCameraSurfaceCallback);
                    mCamera.setPreviewDisplay(mPreview.getHolder());
                    CameraFlash5Under(mContext);
                }catch (Exception e){
                    LogUtil.logError(StringConcat.joinWithException("[BatteryDrainTest] Error activating flash: ", e));
                }
            }
        }
    }

    /**
     * A CountDownTimer of mTestParam5 + 100 ms ticks every 100 ms, so the default 60000 gives
     * about 600 ticks.
     */
    private void activateVibrator() {
        mVibrator = (Vibrator) mContext.getSystemService(VIBRATOR_SERVICE);
        mCountDownTimer = new CountDownTimer(mTestParam5 + 100
                , 100) {
            // Each tick cancels and restarts a 10-second vibration, which keeps the motor running
            // until onFinish cancels it.
            public void onTick(long millisUntilFinished) {
                if (mVibrator != null) {
                    mVibrator.cancel();
                    mVibrator.vibrate(10000);
                }
            }

            public void onFinish() {
                if (mVibrator != null)
                    mVibrator.cancel();
            }
        };
        mCountDownTimer.start();
    }

    private Handler getNewHandler() {
        return new BatteryDrainHandler(this,this);
    }

    /**
     * Returns the first camera2 id whose LENS_FACING is BACK. It returns null when the service is
     * missing, no camera faces back, or the id list cannot be read; per-camera access errors are
     * logged and that id is skipped.
     */
    private String getRearCameraId(){
        CameraManager camManager = (CameraManager) getApplicationContext().getSystemService(CAMERA_SERVICE);
        try {
            if (camManager != null) {
                String[] cameraIds = camManager.getCameraIdList();
                for (String id : cameraIds) {
                    CameraCharacteristics characteristics = null;
                    try {
                        characteristics = camManager.getCameraCharacteristics(id);
                    } catch (CameraAccessException e) {
                        LogUtil.logDebugAlt("[BatteryDrainTestOD] (getRearCameraId) Exception: " + e);
                        characteristics = null;
                    }
                    if(characteristics != null){
                        Integer orientation = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if(orientation != null && id.equals(String.valueOf(id))) {
                            if (orientation == CameraCharacteristics.LENS_FACING_BACK) {
                                if(id.equals(id)){
                                    return id;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(CameraAccessException e) {
            String msg = StringConcat.joinWithError("[BatteryDrainTestOD] (getRearCameraId) Exception: ", e);
            LogUtil.logDebugAlt(msg);
         }
        return null;
    }

    /**
     * Before Android 12 (API S), BLUETOOTH_CONNECT is not a runtime permission, so access is
     * assumed; from S on, the granted state is checked.
     */
    private boolean hasBluetoothPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;
        else
            return  context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * After 100 ms on its own executor, the loop increments a counter until the test finishes or
     * the CPU flag is cleared; both flags are volatile, so the loop sees changes made on the main
     * thread.
     */
    private void overloadCpu() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                // busy loop that keeps the CPU loaded until the test ends or the calculations are disabled
                int i = 0;
                while (!mIsTestFinish && mCpuCalculationsEnabled && i < Long.MAX_VALUE) {
                    i++;
                }
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts every drain load and the countdown; the disconnect receiver calls it once, on the
     * first unplug.
     */
    @SuppressLint("MissingPermission")
    private void pressDevice(){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter != null){
            mIsBluetoothAlreadyEnabled = mBluetoothAdapter.isEnabled();
            // Bluetooth is switched on only when permission is held and it was off; on success the
            // callback schedules another switch-off timer.
            if(mIsBluetoothPermissionAllowed && !mIsBluetoothAlreadyEnabled){
                try {
                    // Set before the Bluetooth state change, which may bring up system UI over
                    // this activity.
                    m_bBlockOnPauseBackKeyPressed = true;
                    BluetoothHandler.getInstance(this).setBluetoothState(true, new BluetoothHandler.BluetoothResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                activateBluetooth();
                            }
                        }
                    });
                }
                catch (Exception e){
                    LogUtil.logError(StringConcat.joinWithException("[BatteryDrainTest] (pressDevice) failed to handle bluetooth state, Exception: ", e));
                }
            }
        }
        // Runs regardless of the callback; its task posts the disable only when
        // mIsBluetoothAlreadyEnabled is false.
        activateBluetooth();
        activateBrightness();
        activateFlash();
        activateVibrator();
        overloadCpu();
        // Stops the CPU loop mTestParam10 seconds after the loads start, independently of the
        // countdown.
        mCpuTimer = Executors.newSingleThreadScheduledExecutor();
        mCpuTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run(){
                Message msg = new Message();
                msg.arg1 = MSG_DISABLE_CPU_CALCULATIONS;
                mHandler.sendMessage(msg);
                if(mCpuTimer != null)
                    mCpuTimer.shutdownNow();
            }
        }, mTestParam10, TimeUnit.SECONDS);

        // Runs for mTestParam7 seconds plus 100 ms, so the default 60 gives 60100 ms with a tick
        // every 100 ms.
        mTestTime = new CountDownTimer((mTestParam7*1000) + 100, 100) {
            public void onTick(long millisUntilFinished) {
                if(mCounterTV != null) {
                    // 3725000 ms left gives 3725 s, 62 min and 1 h; after the modulo steps the
                    // display reads "01:02:05".
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minutes = seconds / 60;
                    int hours = minutes / 60;
                    seconds = seconds % 60;
                    minutes = minutes % 60;

                    mCounterTV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }
            }
            // Switches the screen to the reconnect instruction and releases the loads.
            // mIsTestFinish is set last, so the next power-connect broadcast scores the run.
            public void onFinish() {
                if(mProgress != null)
                    mProgress.setVisibility(View.INVISIBLE);
                if(mInstructionsTV != null)
                    mInstructionsTV.setText(mTestInstructions3);
                if(mFooterInstructions  != null)
                    mFooterInstructions.setVisibility(View.GONE);
                if(mCounterTV != null)
                    mCounterTV.setVisibility(View.GONE);
                cleanup();
                mIsTestFinish = true;
                }
        }.start();
    }

    /**
     * Calls CameraManager.setTorchMode(String, boolean) by reflection on the rear camera id. It
     * does nothing when no back camera is found and logs any failure at debug level.
     */
    private void toggleFlashAboveMarshmallow(boolean isOn){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Object service = getSystemService(CAMERA_SERVICE);
                Method setTorchModeMethod = service.getClass().getMethod("setTorchMode",
                        String.class, boolean.class);
                String cameraId = getRearCameraId();
                if (cameraId != null) {
                    setTorchModeMethod.invoke(service, cameraId, isOn);
                }
            } catch (Exception e) {
                String msg = StringConcat.joinWithException("[BatteryDrainTestOD] (toggleFlash) Exception: ", e);
                LogUtil.logDebugAlt(msg);
            }
        }

    }

    /**
     * Releases the camera, turns off the torch, stops the timers and vibration, and turns off
     * Bluetooth if the test enabled it. It is called from the countdown end, cancel, skip and
     * test-done paths, and bClosedResources limits it to one pass.
     */
    @SuppressLint("MissingPermission")
    public void cleanup() {
        LogUtil.logError("[BatteryDrainTest] (cleanup) Entered close resources");
        if (!bClosedResources) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                toggleFlashAboveMarshmallow(false);
            }

            if (mTestTime != null)
                mTestTime.cancel();

            if (mBrightnessTimer != null && !mBrightnessTimer.isShutdown())
                mBrightnessTimer.shutdownNow();

            if (mCountDownTimer != null)
                mCountDownTimer.cancel();

            if (mVibrator != null)
                mVibrator.cancel();

            // Mirrors the condition in pressDevice under which this test turned Bluetooth on.
            if (mIsBluetoothPermissionAllowed && !mIsBluetoothAlreadyEnabled) {
                BluetoothHandler.getInstance(this).setBluetoothState(false, null);
            }

            if (mBluetoothTimer != null) {
                mBluetoothTimer.shutdownNow();
            }

            if (mCpuTimer != null) {
                mCpuTimer.shutdownNow();
            }

            // A null token removes every pending callback and message, so a queued brightness or
            // Bluetooth message is not handled after cleanup.
            if(mHandler != null){
                mHandler.removeCallbacksAndMessages(null);
            }

            bClosedResources = true;
        }
    }

    /**
     * Reports no flash when there is no camera, no current flash mode, no supported modes, only
     * "off" supported, or no FEATURE_CAMERA_FLASH; && binds tighter than ||, so size 1 together
     * with "off" forms a single clause.
     */
    public boolean deviceHasFlash(){
        if(mCamera == null)
            return false;
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getFlashMode() == null)
            return false;
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.isEmpty()
                || supportedFlashModes.size() == 1
                && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        } else if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            return false;
        }
        return true;
    }

    public float getBatteryLevel() {
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Converts level to a percentage of scale, for example level 45 with scale 100 gives
            // 45.0.
            float batteryPct = ((float)level / (float)scale)*100;
            return batteryPct;
        }

        return -1;
    }

    @Override
    public void onBackPressed() {
        //disable back press
    }

    @Override
    public void internalOnTestCancel() {
        // The flag is set before cleanup so the CPU loop stops and the connect receiver treats the
        // run as ended.
        mIsTestFinish = true;
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        // Setting the flag first stops the CPU loop thread before resources are released.
        mIsTestFinish = true;
        // notify test done with skip reason and close the activity
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /**
     * Resets the per-run state, including bClosedResources so cleanup can run again. It then reads
     * each parameter and uses a default when the parameter is missing or has the wrong type, shows
     * the texts, and samples the battery.
     */
    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        m_bIsOnPauseCalledAfterTestDone = true;
        mIsBluetoothAlreadyEnabled = false;
        mCpuCalculationsEnabled = true;
        mIsFirstDisconnect = true;
        mIsTestFinish = false;
        bClosedResources = false;
        mStartMode = 0;



        try {
            mTestTitle = jsonTestParams.getString("testTitle");
        }catch (Exception e){
            mTestTitle = "Battery Drain Test";
        }

        try {
            mTestInstructions1 = jsonTestParams.getString("testInstructions01");
        }catch (Exception e){
            mTestInstructions1 = "Disconnect the device from the USB port";
        }
        // replaceAll takes a regex, but "<br/>" has no special characters, so every tag becomes a
        // line break.
        mTestInstructions1 = mTestInstructions1.replaceAll("<br/>","\n");

        try {
            mTestInstructions2 = jsonTestParams.getString("testInstructions02");
        }catch (Exception e){
            mTestInstructions2 = "In Progress...";
        }
        mTestInstructions2 = mTestInstructions2.replaceAll("<br/>","\n");

        try {
            mTestInstructions3 = jsonTestParams.getString("testInstructions03");
        }catch (Exception e){
            mTestInstructions3 = "Reconnect the device to the USB port";
        }
        mTestInstructions3 = mTestInstructions3.replaceAll("<br/>","\n");

        try {
            mTestInstructions4 = jsonTestParams.getString("testInstructions04");
        }catch (Exception e){
            mTestInstructions4 = "This test maximizes vibration, volume, flashlight & screen brightness for a short period to see if the battery drains a normal amount.";
        }
        mTestInstructions4 = mTestInstructions4.replaceAll("<br/>","\n");
        try {
            // Read from the static m_jsonTestParams rather than the argument; on failure the
            // previous value is kept.
            m_testParam1 = TestLibraryActivity.m_jsonTestParams.get("testParam01");
        }catch (Exception e){}
        try {
            // A JSONException, such as a missing key, loads the bundled check-sign SVG instead;
            // other exceptions leave the field unchanged.
            m_testParam2 = TestLibraryActivity.m_jsonTestParams.get("testParam02");
        }catch (JSONException je){
            m_testParam2 = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg");
        }catch (Exception e){}

        try{
            // getInt is widened into the float threshold field.
            mTestParam3 = jsonTestParams.getInt("testParam03");
        } catch (Exception e){
            mTestParam3 = 2;
        }
        try{
            mTestParam4 = jsonTestParams.getInt("testParam04");
        } catch (Exception e){
            mTestParam4 = 60;
        }
        try{
            mTestParam5 = jsonTestParams.getInt("testParam05");
        } catch (Exception e){
            mTestParam5 = 60000;
        }
        try{
            mTestParam6 = jsonTestParams.getInt("testParam06");
        } catch (Exception e){
            mTestParam6 = 60;
        }
        try{
            mTestParam7 = jsonTestParams.getInt("testParam07");
        } catch (Exception e){
            mTestParam7 = 60;
        }
        try{
            mTestParam8 = jsonTestParams.getInt("testParam08");
        } catch (Exception e){
            mTestParam8 = 60;
        }
        try{
            mTestParam9 = jsonTestParams.getInt("testParam09");
        } catch (Exception e){
            mTestParam9 = 60;
        }
        try{
            mTestParam10 = jsonTestParams.getInt("testParam10");
        } catch (Exception e){
            mTestParam10 = 60;
        }

        try {
            mTestIllustration1 = jsonTestParams.get("testIllustration01");
        }catch (Exception e){}
        try {
            mCategoryIcon = jsonTestParams.get("categoryIcon");
        }catch (JSONException je){
            // Falls back to an icon from the resource loader when the parameter is absent.
            mCategoryIcon = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("categoryIcon");
        }catch (Exception e){}

        try {
            mTimeOut = jsonTestParams.getInt("timeout");
        }catch (Exception e){
            mTimeOut = 80;
        }

        if(mHeaderTV != null)
            mHeaderTV.setText(mTestTitle);
        if(mInstructionsTV != null)
            mInstructionsTV.setText(mTestInstructions1);
        if(mFooterInstructions != null)
            mFooterInstructions.setText(mTestInstructions4);

        // The first sample is taken before the cable is removed, so the drop also includes any
        // change while waiting for the unplug.
        mFirstSample = getBatteryLevel();
    }

    @Override
    public void internalTestDone(boolean bPassed,boolean timeOut){
        cleanup();
        String reason;
        if (bPassed) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            // Uses the timeout reason when timeOut is true and the failure reason otherwise.
            reason = timeOut? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON;
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(reason));
        }
        finish();
    }

    /**
     * Binds the views, creates the main-thread handler and checks the Bluetooth permission, then
     * builds the power receivers that onResume registers, and signals readiness to the proxy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        mCounterTV= findViewById(R.id.count_down);
        mHeaderTV = findViewById(R.id.generic_text_header_sec);
        mInstructionsTV = findViewById(R.id.generic_text_instructions_sec);
        mFooterInstructions = findViewById(R.id.generic_text_instructions_footer);
        mProgress = findViewById(R.id.generic_progressBar_sec);
        mPreview = new SurfaceView(this);
        mContext = this;
        mCpuCalculationsEnabled = true;
        mHandler = getNewHandler();
        mIsBluetoothPermissionAllowed = hasBluetoothPermission(this);

        try {
            ImageView imageView = findViewById(R.id.generic_icon_sec);
            SvgResource mySvg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg");
            imageView.setImageDrawable(mySvg.createPictureDrawable());
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError(StringConcat.joinWithException("[BatteryDrainTest] Error parsing SVG: ", e));
        }
        if(mProgress != null)
            mProgress.setVisibility(View.INVISIBLE);
        // Acts only on the first disconnect: it reveals the countdown and progress, shows the
        // in-progress text and starts the loads.
        mDisconnectedReceiverFromUsb = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mIsFirstDisconnect){
                    if(mCounterTV != null)
                        mCounterTV.setVisibility(View.VISIBLE);
                    if(mProgress != null)
                        mProgress.setVisibility(View.VISIBLE);
                    if(mInstructionsTV != null)
                        mInstructionsTV.setText(mTestInstructions2);
                    if (mFooterInstructions != null)
                        mFooterInstructions.setVisibility(View.VISIBLE);
                    pressDevice();
                    mIsFirstDisconnect = false;
                }
            }
        };
        // After the countdown, a reconnect scores the run. Before the first disconnect, a connect
        // event is ignored.
        mConnectedReceiverFromUsb = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(mIsTestFinish) {
                    if (mBrightnessTimer != null && !mBrightnessTimer.isShutdown())
                        mBrightnessTimer.shutdownNow();
                    if(mCounterTV != null)
                        mCounterTV.setVisibility(View.GONE);
                    if(mProgress != null)
                        mProgress.setVisibility(View.INVISIBLE);
                    if(mFooterInstructions != null)
                        mProgress.setVisibility(View.INVISIBLE);
                    try {
                        mCheckImage = findViewById(R.id.checkImage);
                        SvgResource mySvg = TestLibraryActivity.m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg");
                        mCheckImage.setImageDrawable(mySvg.createPictureDrawable());
                        mCheckImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    } catch (Exception e) {
                        LogUtil.logError(StringConcat.joinWithException("[BatteryDrainTest] Error parsing SVG: ", e));
                    }
                    // The drop is first sample minus current level: 80 to 79 with threshold 2 is a
                    // drop of 1 and passes, while 80 to 77 is a drop of 3 and fails.
                    boolean isPass = (mFirstSample - getBatteryLevel()) < mTestParam3;
                    internalTestDone(isPass,false);
                } else if (!mIsFirstDisconnect) {
                    m_cancelMsg = "Unexpected cable connection";
                    internalTestDone(false,true);
                }
            }
        };
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged and ignored.
            mContext.unregisterReceiver(mDisconnectedReceiverFromUsb);
            mContext.unregisterReceiver(mConnectedReceiverFromUsb);
        }catch (IllegalArgumentException e){
            LogUtil.logError("[BatteryDrainTest] error unregistering receiver, ignoring error"+e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, so broadcasts arrive only while
        // the activity is in the foreground.
        mContext.registerReceiver(mDisconnectedReceiverFromUsb, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        mContext.registerReceiver(mConnectedReceiverFromUsb, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
   }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the activity, for example through Home, hands off to onTestCancel with this
        // message.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    public boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; 4 is the value of SCREENLAYOUT_SIZE_XLARGE, so
        // the method returns true for large or xlarge screens.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
}
