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

import app.logging.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryDrainTestOD extends TestLibraryActivity implements DiagnosticsInterface {

    public static final int MSG_CHANGE_BRIGHTNESS = 1;
    public static final int MSG_DISABLE_BLUETOOTH = 3;
    public static final int MSG_DISABLE_CPU_CALCULATIONS = 4;

    public int mTimeOut;
    public boolean mShouldToggleFlash;

    public BroadcastReceiver mDisconnectedReceiverFromUsb;
    public BroadcastReceiver mConnectedReceiverFromUsb;

    //The testParams
    public String mTestInstructions1, mTestInstructions2,
            mTestInstructions3, mTestInstructions4, mTestInstructions5, mTestTitle;
    public float mTestParam3;
    public long mTestParam4, mTestParam5;
    public int mTestParam6, mTestParam7, mTestParam8, mTestParam9, mTestParam10,
            mTestParam11, mMinimumBatteryThreshold;

    public Object mCategoryIcon;

    /**
     * Volatile because the CPU load thread polls it.
     */
    public volatile boolean mIsTestFinish;

    public Camera mCamera;
    public Vibrator mVibrator;
    public CountDownTimer mTestTime, mCountDownTimer;
    public SurfaceView mPreview;
    public ScheduledExecutorService mCpuTimer;
    public ScheduledExecutorService mBrightnessTimer;
    public ScheduledExecutorService mBluetoothTimer;

    public TextView mCounterTV;
    public TextView mHeaderTV;
    public TextView mInstructionsTV;
    public TextView mFooterInstructions;
    public ProgressBar mProgress;

    //members used to handle the brightness
    public float mCurBrightnessValue;

    /**
     * Battery percentage at the start of the test, or -1 when unavailable.
     */
    public float mFirstSample;

    public boolean bClosedResources;

    /**
     * Volatile because the CPU load thread polls it while the main thread clears it.
     */
    public volatile boolean mCpuCalculationsEnabled;

    public int mStartMode;

    public boolean mIsFirstDisconnect;

    public BluetoothAdapter mBluetoothAdapter;

    public CameraSurfaceCallback mCameraSurfaceCallback;

    public Handler mHandler;

    //waiting for the device to be disconnected
    public boolean mWaitingForDisconnection;

    //the device current battery level
    public float FgetBatteryLevel;


    public boolean mIsBluetoothAlreadyEnabled;
    public boolean mIsBluetoothPermissionAllowed;

    public Context mContext;

    //current battery status
    public Intent mBatteryIntent;

    public boolean mIsTestCanceled = false;
    public String mBluetoothOffCancelReason = "Bluetooth is turned off";

    /**
     * Created on the main thread in onCreate, so messages sent from the executor threads are
     * handled on the UI thread, where window attributes may be changed. The activity is held
     * weakly so queued messages do not keep it alive.
     */
    public static class BatteryDrainHandler extends Handler {
        public final WeakReference<BatteryDrainTestOD> weakReference;
        public final Context handlerContext;

        private BatteryDrainHandler(Context context, BatteryDrainTestOD batteryDrainTestOD) {
            weakReference = new WeakReference<>(batteryDrainTestOD);
            handlerContext = context;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BatteryDrainTestOD batteryDrainTestOD = weakReference.get();

            // The message code is carried in arg1, not in what, so every sender must set arg1.
            switch (msg.arg1) {
                case MSG_CHANGE_BRIGHTNESS:
                    //Change the brightness on the main GUI thread
                    WindowManager.LayoutParams layoutParams = batteryDrainTestOD.getWindow().getAttributes();
                    layoutParams.screenBrightness = batteryDrainTestOD.mCurBrightnessValue;
                    batteryDrainTestOD.getWindow().setAttributes(layoutParams);
                    break;
                case MSG_DISABLE_BLUETOOTH:
                    if (batteryDrainTestOD.mIsBluetoothPermissionAllowed) {
                        BluetoothHandler.getInstance(handlerContext).setBluetoothState(false, null);
                    }
                    break;
                case MSG_DISABLE_CPU_CALCULATIONS:
                    batteryDrainTestOD.mCpuCalculationsEnabled = false;
                    break;
            }
        }
    }


    private Handler getNewHandler() {
        return new BatteryDrainHandler(this, this);
    }

    private void toggleFlashAboveMarshmallow(boolean flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager cm = (CameraManager) this.getSystemService(CAMERA_SERVICE);
                // setTorchMode is looked up by reflection. Any failure, including a missing
                // method, no access to the camera or a null flash flag failing to unbox, ends up
                // in the catch and leaves the flash unchanged.
                Method cmCharacteristics = cm.getClass().getMethod("setTorchMode", String.class, boolean.class);

                String rearCameraId = getRearCameraId();
                // With no back-facing camera found, nothing is toggled.
                if (rearCameraId != null) {
                    CameraCharacteristics cameraCharacteristics = cm.getCameraCharacteristics(rearCameraId);
                    boolean cameraHasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                    //successfully found camera with flash, toggle the flash
                    if (cameraHasFlash) {
                        cmCharacteristics.invoke(cm, rearCameraId, flag);
                    } else {
                        LogUtil.logDebugAlt("[BatteryDrainTestOD][toggleFlashAboveMarshmallow] Device has no flash unit - nt turning on");
                    }
                }
            } catch (Exception e) {
                LogUtil.logDebugAlt("[BatteryDrainTestOD][toggleFlashAboveMarshmallow] Exception: " + e);
            }
        }

    }

    /**
     * Returns the first back-facing camera id, or null when there is none or the list cannot be
     * read. A camera whose characteristics cannot be read is skipped.
     */
    private String getRearCameraId() {
        CameraManager cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cameraCharacteristics = null;
                    try {
                        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    } catch (CameraAccessException e) {
                        LogUtil.logDebugAlt("[BatteryDrainTestOD][getRearCameraId] Exception: " + e);
                    }

                    if (cameraCharacteristics != null) {
                        Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

                        if (lensFacing != null && cameraId.equals(String.valueOf(cameraId)) &&
                                lensFacing == CameraCharacteristics.LENS_FACING_BACK &&
                                cameraId.equals(cameraId)) {
                            return cameraId;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                LogUtil.logDebugAlt("[BatteryDrainTestOD][getRearCameraId] Exception: " + e);
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);

        mCounterTV = (TextView) findViewById(R.id.count_down);
        mHeaderTV = (TextView) findViewById(R.id.generic_text_header_sec);
        mInstructionsTV = (TextView) findViewById(R.id.generic_text_instructions_sec);
        mFooterInstructions = (TextView) findViewById(R.id.generic_text_instructions_footer);
        mProgress = (ProgressBar) findViewById(R.id.generic_progressBar_sec);
        mPreview = new SurfaceView(this);

        mContext = this;
        mCpuCalculationsEnabled = true;

        // The handler is bound to the thread running onCreate, which is the UI thread.
        mHandler = getNewHandler();

        // Checked once here, and used both for turning bluetooth off in cleanup and for
        // MSG_DISABLE_BLUETOOTH.
        mIsBluetoothPermissionAllowed = hasBluetoothPermission(this);

        //Set the icon
        try {
            ImageView goIcon = (ImageView) findViewById(R.id.generic_icon_sec);
            goIcon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
            goIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] Error parsing SVG: " + e);
        }

        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
        if (mCounterTV != null) {
            mCounterTV.setVisibility(View.VISIBLE);
        }

        //create the receivers for the power connection changes
        mDisconnectedReceiverFromUsb = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first disconnection while waiting starts the countdown. Later
                // disconnect broadcasts are ignored because the flag is cleared here.
                if (mWaitingForDisconnection) {
                    mWaitingForDisconnection = false;
                    if (mCounterTV != null) {
                        mCounterTV.setVisibility(View.VISIBLE);
                    }
                    if (mInstructionsTV != null) {
                        mInstructionsTV.setText(mTestInstructions2);
                    }
                    countdownAndPressDevice();
                }
            }
        };

        mConnectedReceiverFromUsb = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A cable connected during the test fails it with the timeout reason.
                m_cancelMsg = "Unexpected cable connection";
                internalTestDone(false, true);
            }
        };

        // Called last, so the views, the handler and both receivers already exist before
        // internalOnTestStart uses them.
        mDiagnosticsProxy.ready();

    }

    /**
     * Handles the different steps of the test
     */
    @Override
    public void internalOnTestStart(JSONObject testParams) {

        // Test state is reset here on every start, because the same activity instance is reused
        // for the test run.
        m_bIsOnPauseCalledAfterTestDone = true;

        mIsBluetoothAlreadyEnabled = false;
        mCpuCalculationsEnabled = true;
        mIsFirstDisconnect = true;
        mIsTestFinish = false;
        mShouldToggleFlash = false;
        mWaitingForDisconnection = false;
        bClosedResources = false;
        mStartMode = 0;

        try {
            mTestTitle = testParams.getString("testTitle");
        } catch (Exception e) {
            mTestTitle = "Battery Drain Test";
        }

        try {
            mTestInstructions1 = testParams.getString("testInstructions01");
        } catch (Exception e) {
            mTestInstructions1 = "Disconnect device from power source";
        }
        // Server text may contain <br/> tags, and these are shown as line breaks.
        mTestInstructions1 = mTestInstructions1.replaceAll("<br/>", "\n");

        try {
            mTestInstructions2 = testParams.getString("testInstructions02");
        } catch (Exception e) {
            mTestInstructions2 = "In Progress...";
        }
        mTestInstructions2 = mTestInstructions2.replaceAll("<br/>", "\n");

        try {
            mTestInstructions3 = testParams.getString("testInstructions03");
        } catch (Exception e) {
            mTestInstructions3 = "Reconnect the device to the USB port";
        }
        mTestInstructions3 = mTestInstructions3.replaceAll("<br/>", "\n");

        try {
            mTestInstructions4 = testParams.getString("testInstructions04");
        } catch (Exception e) {
            mTestInstructions4 = "This test maximizes vibration, volume, flashlight & screen brightness for a short period to see if the battery drains a normal amount.";
        }
        mTestInstructions4 = mTestInstructions4.replaceAll("<br/>", "\n");

        try {
            mTestInstructions5 = testParams.getString("testInstructions05");
        } catch (Exception e) {
            mTestInstructions5 = "The test will begin in";
        }
        mTestInstructions5 = mTestInstructions5.replaceAll("<br/>", "\n");

        try {
            m_testParam1 = m_jsonTestParams.get("testParam01");
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] (internalOnTestStart) failed to get testParam01 Exception: " + e);
        }
        try {
            m_testParam2 = m_jsonTestParams.get("testParam02");
        } catch (JSONException e) {
            m_testParam2 = m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg");
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] (internalOnTestStart) failed to get HW_31_CheckSign Exception: " + e);
        }

        //minimum percent difference between the initial and the final battery levels to conclude that we had battery drain
        try {
            // getInt throws when the key is missing or not numeric, and each such catch falls back
            // to a default value.
            mTestParam3 = testParams.getInt("testParam03");
        } catch (Exception e) {
            mTestParam3 = 2;
        }

        try {
            mTestParam4 = testParams.getInt("testParam04");
        } catch (Exception e) {
            mTestParam4 = 60L;
        }

        //length of the vibration, in milliseconds
        try {
            mTestParam5 = testParams.getInt("testParam05");
        } catch (Exception e) {
            mTestParam5 = 60000L;
        }

        //time to wait before switching the brightness, in seconds
        try {
            mTestParam6 = testParams.getInt("testParam06");
        } catch (Exception e) {
            mTestParam6 = 60;
        }

        //the length of time to do the test, in seconds
        try {
            mTestParam7 = testParams.getInt("testParam07");
        } catch (Exception e) {
            mTestParam7 = 60;
        }

        try {
            mTestParam8 = testParams.getInt("testParam08");
        } catch (Exception e) {
            mTestParam8 = 60;
        }

        //number of seconds before the bluetooth is turned off
        try {
            mTestParam9 = testParams.getInt("testParam09");
        } catch (Exception e) {
            mTestParam9 = 60;
        }

        //number of seconds before the CPU calculations thread is stopped
        try {
            mTestParam10 = testParams.getInt("testParam10");
        } catch (Exception e) {
            mTestParam10 = 60;
        }

        //the countdown before the test begins
        try {
            mTestParam11 = testParams.getInt("testParam11");
        } catch (Exception e) {
            mTestParam11 = 5;
        }

        try {
            testParams.get("testIllustration01");
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] (internalOnTestStart) failed to get testIllustration01 Exception: " + e);
        }
        //icon resource
        try {
            mCategoryIcon = testParams.get("categoryIcon");
        } catch (JSONException e) {
            mCategoryIcon = m_ResourceLoader.GetSVGResourceFromDevice("categoryIcon");
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] (internalOnTestStart) Exception: " + e);
        }

        //test time out
        try {
            mTimeOut = testParams.getInt("timeout");
        } catch (Exception e) {
            mTimeOut = 80;
        }

        //battery percent under which we won't run the test
        try {
            mMinimumBatteryThreshold = testParams.getInt("minimumBatteryThreshold");
        } catch (Exception e) {
            mMinimumBatteryThreshold = 20;
        }

        //bluetooth turned off cancel reason
        mBluetoothOffCancelReason = testParams.optString("bluetoothTurnedOffReason", "Bluetooth is turned off");

        if (mHeaderTV != null) {
            mHeaderTV.setText(mTestTitle);
        }
        if (mInstructionsTV != null) {
            mInstructionsTV.setText(mTestInstructions2);
        }
        if (mFooterInstructions != null) {
            mFooterInstructions.setText(mTestInstructions4);
        }

        //get the current battery level
        mFirstSample = getBatteryLevel();


        //receive indications when the device is connecting to a power source
        mContext.registerReceiver(mConnectedReceiverFromUsb, new IntentFilter(Intent.ACTION_POWER_CONNECTED));

        //make sure that the current battery level is not -1, which means that the battery level is unavailable
        if (mFirstSample != -1) {
            //make sure that our battery level is over the threshold
            if (!(mFirstSample <= mMinimumBatteryThreshold)) {
                //if the device is already connected to a power source, wait for the user to unplug it
                if (isDeviceCurrentlyCharging()) {
                    if (mCounterTV != null) {
                        mCounterTV.setVisibility(View.INVISIBLE);
                    }
                    mWaitingForDisconnection = true;
                    if (mInstructionsTV != null) {
                        mInstructionsTV.setText(mTestInstructions1);
                    }

                    mContext.registerReceiver(mDisconnectedReceiverFromUsb, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
                } else {
                    //the device is not connected to a power source, begin the test
                    countdownAndPressDevice();
                }
                return;
            }

            //the device does not have enough charge left, cancel
            m_cancelMsg = "Battery level too low";
            mIsTestCanceled = true;
        }


        //in any other case we want to cancel the test
        internalOnTestCancel();
    }


    /**
     * Turns on bluetooth if needed, counts down and then begins to "press" the device by using hardware components
     */
    private void countdownAndPressDevice() {
        //First make sure that we can turn on bluetooth. If it is already on, then there is nothing to be done
        if (!BluetoothHandler.getInstance(this).getBluetoothState()) {
            //Turn on bluetooth
            //Do not allow the test to end on a onUserLeaveHint call
            m_bBlockOnPauseBackKeyPressed = true;

            // On success this method runs again, and with bluetooth now on the else branch starts
            // the countdown. On failure the test is cancelled with mBluetoothOffCancelReason.
            BluetoothHandler.getInstance(this).setBluetoothState(true, new BluetoothHandler.BluetoothResultCallback() {
                @Override
                public void onResult(boolean result) {
                    // Leaving the test is allowed again as soon as the bluetooth change has
                    // reported back.
                    m_bBlockOnPauseBackKeyPressed = false;

                    if (result) {
                        countdownAndPressDevice();
                        //bluetooth was turned on by the test, so it is turned off at the end of the test
                        mIsBluetoothAlreadyEnabled = false;
                    } else {
                        //we failed to turn on bluetooth, so cancel the test
                        LogUtil.logError("[BluetoothTest] (onResult) failed to turn on bluetooth, canceling the test");
                        m_cancelMsg = mBluetoothOffCancelReason;
                        mIsTestCanceled = true;
                        internalOnTestCancel();
                    }
                }
            });
        } else {
            //Bluetooth is already turned on, so it is not turned off at the end of the test
            mIsBluetoothAlreadyEnabled = true;

            //Before beginning the test wait the countdown time
            if (mCounterTV != null) {
                //show the counter
                mCounterTV.setVisibility(View.VISIBLE);

                if (mInstructionsTV != null) {
                    mInstructionsTV.setTextSize(24);
                    mInstructionsTV.setText(mTestInstructions5);
                }

                //Start the countdown
                for (int i = mTestParam11; i >= 0; --i) {
                    final int seconds = i;

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCounterTV.setText(String.format("%02d:%02d:%02d", 0, 0, seconds));

                            if (seconds == 0) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mInstructionsTV != null) {
                                            //reset the main instructions text size
                                            mInstructionsTV.setTextSize(22);
                                            mInstructionsTV.setText(mTestInstructions2);
                                        }

                                        if (mFooterInstructions != null) {
                                            mFooterInstructions.setVisibility(View.VISIBLE);
                                        }

                                        //run the following code on the main Ui thread
                                        pressDevice();
                                    }
                                });
                            }
                        }
                    }, (mTestParam11 - i) * 1000);
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void pressDevice() {
        //Load the Bluetooth test
        activateBluetooth();

        //Load the Brightness test
        activateBrightness();

        //Load the Flashlight test
        activateFlash();

        //Load the Vibration test
        activateVibrator();

        //Load the CPU overload test
        overloadCpu();


        /*
         * Timers
         */
        mCpuTimer = Executors.newSingleThreadScheduledExecutor();
        // Stops the CPU load after mTestParam10 seconds. The executor shuts itself down after its
        // single task.
        mCpuTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                Message message = new Message();
                message.arg1 = MSG_DISABLE_CPU_CALCULATIONS;
                mHandler.sendMessage(message);

                if (mCpuTimer != null) {
                    mCpuTimer.shutdownNow();
                }
            }
        }, mTestParam10, TimeUnit.SECONDS);

        /*
         * Timer for running the test, will allways run
         */
        mTestTime = new CountDownTimer(mTestParam7 * 1000 + 100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mCounterTV != null) {
                    // compute time fields
                    int seconds = (int) (millisUntilFinished / 1000);
                    int minutes = seconds / 60;
                    int hours = minutes / 60;
                    seconds %= 60;
                    minutes %= 60;

                    //change the display string
                    mCounterTV.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }
            }

            @Override
            public void onFinish() {
                if (mProgress != null) {
                    mProgress.setVisibility(View.INVISIBLE);
                }
                if (mFooterInstructions != null) {
                    mFooterInstructions.setVisibility(View.GONE);
                }

                if (mCounterTV != null) {
                    mCounterTV.setVisibility(View.GONE);
                }

                mIsTestFinish = true;
                FinishUp();
            }

        };
        mTestTime.start();
    }

    /**
     * Activates the CPU overloading thread
     */
    private void overloadCpu() {
        (Executors.newSingleThreadScheduledExecutor())
                .schedule(new MCERunnable(mThrowableHandler) {
                    @Override
                    public void mce_run() {
                        long lCounter = 0;
                        //Run until the test finishes or the CPU calculations are disabled
                        while (!mIsTestFinish && mCpuCalculationsEnabled && lCounter < Long.MAX_VALUE) {
                            lCounter++;
                        }
                    }
                }, 100, TimeUnit.MILLISECONDS);
    }

    private void activateVibrator() {
        mVibrator =
                (Vibrator) mContext.getSystemService(mContext.VIBRATOR_SERVICE);

        //schedule the vibrations to be turned off after mTestParam5 milliseconds
        mCountDownTimer = new CountDownTimer(mTestParam5 + 100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                //continuously call vibrate() to ensure that the vibration will not be interrupted
                if (mVibrator != null) {
                    mVibrator.cancel();
                    // Each 100 ms tick restarts a 10 s vibration. The vibration therefore never
                    // runs out during the timer, and the final cancel in onFinish stops it.
                    mVibrator.vibrate(10000);
                }
            }

            @Override
            public void onFinish() {
                if (mVibrator != null) {
                    mVibrator.cancel();
                }
            }
        };

        mCountDownTimer.start();
    }

    /**
     * Turn off bluetooth after @mTestParam9 seconds
     */
    private void activateBluetooth() {
        mBluetoothTimer = Executors.newSingleThreadScheduledExecutor();
        // Fires once after mTestParam9 seconds and then shuts its own executor down.
        mBluetoothTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                //Turn off bluetooth only if it was turned on by the test
                if (!mIsBluetoothAlreadyEnabled) {
                    Message message = new Message();
                    message.arg1 = MSG_DISABLE_BLUETOOTH;
                    mHandler.sendMessage(message);
                }

                if (mBluetoothTimer != null) {
                    mBluetoothTimer.shutdownNow();
                }
            }
        }, mTestParam9, TimeUnit.SECONDS);
    }

    /**
     * Sets the brightness to max for mTestParam6 seconds
     */
    private void activateBrightness() {
        //first save the current brightness value, on the 0 to 1 scale of the window attributes
        try {
            // The system setting is on a 0 to 255 scale and the window attribute on 0 to 1, e.g. a
            // setting of 153 becomes 0.6. The value is kept so MSG_CHANGE_BRIGHTNESS can restore
            // it.
            mCurBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255F;
        } catch (Settings.SettingNotFoundException scnfe) {
            // Used when the setting cannot be read: restoring then sets half brightness.
            mCurBrightnessValue = (float) 0.5;
        }

        //set brightness level to max as soon as possible
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = (float) 1.0;
        getWindow().setAttributes(layoutParams);

        //schedule the brightness to be restored after mTestParam6 seconds
        mBrightnessTimer = Executors.newSingleThreadScheduledExecutor();

        // Restores the saved brightness after mTestParam6 seconds through the handler, since
        // window attributes are changed on the UI thread.
        mBrightnessTimer.schedule(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                //restore the brightness
                Message message = new Message();
                message.arg1 = MSG_CHANGE_BRIGHTNESS;
                mHandler.sendMessage(message);
            }
        }, mTestParam6, TimeUnit.SECONDS);
    }

    /**
     * Turns on the flash unit
     */
    @SuppressWarnings("deprecation")
    private void activateFlash() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleFlashAboveMarshmallow(true);
            // Marks the torch for switching off in cleanup.
            mShouldToggleFlash = true;
        } else {
            try {
                // On this path a missing back camera leaves mCamera null, and deviceHasFlash then
                // returns false.
                mCamera = Camera.open();
            } catch (Exception e) {
                LogUtil.logError("[BatteryDrainTest] (activateFlash) Error activating flash for android 5 and below: " + e);
                return;
            }

            if (deviceHasFlash()) {

                try {
                    mCameraSurfaceCallback = new CameraSurfaceCallback(mCamera);
                    mPreview.getHolder().addCallback(mCameraSurfaceCallback);
                    mCamera.setPreviewDisplay(mPreview.getHolder());
                    CameraFlash5Under(mContext);
                } catch (Exception e) {
                    LogUtil.logError("[BatteryDrainTest] (activateFlash) Error activating flash: " + e);
                }
            }
        }
    }

    /**
     * Checks if the device has a flash unit
     *
     * @return True if device is capable of powering on its flash unit.
     */
    @SuppressWarnings("deprecation")
    public boolean deviceHasFlash() {
        // Requires an open camera, a current flash mode, a supported list with a mode other than
        // off alone, and the camera flash system feature. Failing any one of these means no flash.
        if (mCamera == null) {
            return false;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() ||
                supportedFlashModes.size() == 1 &&
                        supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }

        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
    }

    @SuppressWarnings("deprecation")
    private void CameraFlash5Under(Context context) {

        try {
            if (deviceHasFlash()) {
                Camera.Parameters cameraparameter;
                cameraparameter = mCamera.getParameters();
                cameraparameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(cameraparameter);

                //LG devices get a dummy preview texture before the preview starts
                if (Build.MANUFACTURER.equalsIgnoreCase("lge")) {
                    final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                    mCamera.setPreviewTexture(surfaceTexture);
                }

                mCamera.startPreview();
            }
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] (CameraFlash5Under) Error starting flash under 5: " + e);
        }
    }

    /**
     * Called at the end of the test
     */
    private void FinishUp() {
        // mIsTestFinish is set by the test timer just before this call, so the result is computed
        // only after the full test time.
        if (mIsTestFinish) {
            //stop the timer
            if (mBrightnessTimer != null) {
                if (!mBrightnessTimer.isShutdown()) {
                    mBrightnessTimer.shutdownNow();
                }
            }

            try {
                //Show the check sign
                ImageView checkSignResource = (ImageView) findViewById(R.id.checkImage);
                checkSignResource.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("HW_31_CheckSign.svg").createPictureDrawable());
                checkSignResource.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                LogUtil.logError("[BatteryDrainTest] (FinishUp) Error parsing SVG: " + e);
            }

            //compute the result
            boolean currentTestSucceeded = false;
            // Second sample. The result is the drop from mFirstSample taken at the start of the
            // test.
            FgetBatteryLevel = getBatteryLevel();

            //if the diff is equal to or greater than mTestParam3%, then consider the test successful
            if (FgetBatteryLevel == -1) {
                //the battery level could not be obtained
                internalOnTestCancel();
            } else {
                // Pass requires a drop of at least mTestParam3 percentage points: with the default
                // 2, 80.0 to 77.0 passes (3 >= 2) and 80.0 to 79.0 fails.
                if (mFirstSample - FgetBatteryLevel >= mTestParam3) {
                    currentTestSucceeded = true;
                }

                internalTestDone(currentTestSucceeded, false);
            }
        } else {
            if (mIsFirstDisconnect) {
                return;
            } else {
                internalTestDone(false, true);
            }
        }
    }

    @Override
    public void internalOnTestCancel() {
        mIsTestFinish = true;
        cleanup();

        // CANCELED when a cancel reason was set deliberately, such as a low battery or bluetooth
        // off; ABORTED otherwise.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(mIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));

        finish();
    }

    @Override
    public void internalOnTestSkip() {
        mIsTestFinish = true;
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
            .result(DiagnosticsResultBuilder.Results.SKIPPED)
            .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));

        finish();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        //unregister each receiver on its own, as the disconnection receiver may never have been registered
        try {
            mContext.unregisterReceiver(mDisconnectedReceiverFromUsb);
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] (getBatteryLevel) Exception: " + e);
        }
        try {
            mContext.unregisterReceiver(mConnectedReceiverFromUsb);
        } catch (Exception e) {
            LogUtil.logError("[BatteryDrainTest] (getBatteryLevel) Exception: " + e);
        }
    }

    /**
     * The back button is ignored during the test
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }


    /**
     * Cancels the test when the user leaves it, unless this is blocked during a bluetooth state change
     */
    @Override
    public void onUserLeaveHint() {
        // While a bluetooth change is in progress, leaving the screen does not cancel the test.
        if (m_bBlockOnPauseBackKeyPressed) {
            return;
        }
        LogUtil.logError("[BatteryDrainTest] (onUserLeaveHint)");
        super.onUserLeaveHint();
        // Any exit from the screen outside a bluetooth change cancels the test with this reason.
        m_cancelMsg = "Back key pressed";
        onTestCancel();

    }


    @Override
    public void internalTestDone(boolean result, boolean timeout) {
        mIsTestFinish = true;
        cleanup();

        if (result) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }

        finish();
    }


    /**
     * Releases the test resources, only once
     */
    @SuppressLint("MissingPermission")
    public void cleanup() {
        LogUtil.logDebug("[BatteryDrainTest] (cleanup) closing test resources");

        //if this has previously been called, then return
        if (bClosedResources) {
            return;
        }

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }

        // mShouldToggleFlash is set only by activateFlash on M and above, so the torch is switched
        // off only if this test switched it on.
        if (mShouldToggleFlash && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleFlashAboveMarshmallow(false);
        }

        if (mTestTime != null) {
            mTestTime.cancel();
        }
        if (mBrightnessTimer != null) {
            if (!mBrightnessTimer.isShutdown()) {
                mBrightnessTimer.shutdownNow();
            }
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }

        // Bluetooth is turned off here only with the permission and only when the test itself
        // switched it on.
        if (mIsBluetoothPermissionAllowed) {
            //turn off bluetooth if needed
            //Don't turn it off if it was on before we started the test
            if (!mIsBluetoothAlreadyEnabled) {
                //do not let the user kill the app during this operation
                m_bBlockOnPauseBackKeyPressed = true;

                BluetoothHandler.getInstance(this).setBluetoothState(false, null);
                m_bBlockOnPauseBackKeyPressed = false;
            }
        }

        if (mBluetoothTimer != null) {
            mBluetoothTimer.shutdownNow();
        }

        if (mCpuTimer != null) {
            mCpuTimer.shutdownNow();
        }

        // A null token removes every pending runnable and message. Remaining countdown steps and
        // queued brightness, bluetooth or CPU messages therefore never run after the result has
        // been reported.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if (mProgress != null)
            this.mProgress.setVisibility(View.INVISIBLE);

        if (mFooterInstructions != null)
            this.mFooterInstructions.setVisibility(View.GONE);

        if (mCounterTV != null)
            this.mCounterTV.setVisibility(View.GONE);

        bClosedResources = true;

        return;
    }


    /**
     * Computes and returns the current battery level
     *
     * @return the battery level on a 100% scale, or -1 if it is unavailable.
     */
    public float getBatteryLevel() {

        // The current battery status is determined using the sticky ACTION_BATTERY_CHANGED intent

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver only reads the sticky ACTION_BATTERY_CHANGED intent and
        // registers nothing. It is kept in mBatteryIntent because isDeviceCurrentlyCharging reads
        // the plug state from it.
        mBatteryIntent = registerReceiver(null, intentFilter);

        if (mBatteryIntent != null) {
            float batteryLevel = -1, batteryScale = -1;

            try {
                batteryLevel = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                batteryScale = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            } catch (NullPointerException e) {
                LogUtil.logError("[BatteryDrainTest] (getBatteryLevel) Exception: " + e);
                return -1;
            }
            // Level and scale are floats, so this is not integer division: level 37 on scale 50
            // gives 0.74 * 100 = 74.0.
            return (batteryLevel / batteryScale) * 100;
        }
        return -1;
    }


    /**
     * Checks if the current device is connected to a power source
     *
     * @return True if device is plugged to USB, AC or a wireless charger
     */
    private boolean isDeviceCurrentlyCharging() {
        if (mBatteryIntent != null) {
            boolean isCharging = false;
            int chargePlug = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            // Any of USB, AC or wireless counts as charging. A missing extra reads as -1 and
            // counts as not charging.
            isCharging = usbCharge || acCharge;

            //wireless charging also counts
            if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                isCharging = true;
            }
            return isCharging;
        }

        return false;
    }

    private boolean hasBluetoothPermission(Context context) {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Earlier versions are
        // treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        int permissionResult = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }


    /*
     * function to check if device is tablet
     */
    public boolean isTablet(Context context) {
        // Compares only the screen size bits of screenLayout; the other layout bits are masked
        // out.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
}
