/*
 * Maps a diagnostics test identifier to the activity that runs it and starts that activity, all
 * from inside the constructor, so creating an instance is the launch itself. A switch picks the
 * target activity class. For some tests it also adds extras such as a camera selector, a
 * second-microphone flag or min/max bounds. For camera tests it chooses between two activity
 * classes by platform API level. After the switch, launch flags are set, the session id is
 * attached, and the intent is started from the given context, with any exception logged instead of
 * propagated.
 */
package com.dortatix.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortatix.diagnostics.AudioTests.EarphonesNew;
import com.dortatix.diagnostics.AudioTests.Earpiece;
import com.dortatix.diagnostics.AudioTests.HeadsetTest;
import com.dortatix.diagnostics.AudioTests.LoudSpeakerTest;
import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.diagnostics.AudioTests.SpeechRecognition;
import com.dortatix.diagnostics.AudioTests.VibrationTest;
import com.dortatix.diagnostics.Battery.ACChargingTest;
import com.dortatix.diagnostics.Battery.BatteryDrainTestOD;
import com.dortatix.diagnostics.Battery.BatteryHealthTest;
import com.dortatix.diagnostics.Battery.BatteryLevelTest;
import com.dortatix.diagnostics.Battery.BatteryTempertureTest;
import com.dortatix.diagnostics.Battery.BatteryUsbCharging;
import com.dortatix.diagnostics.Battery.BatteryVoltageTest;
import com.dortatix.diagnostics.Battery.WirelessChargeTest;
import com.dortatix.diagnostics.Camera.CameraFlashTest;
import com.dortatix.diagnostics.Camera.CameraFlashTest2;
import com.dortatix.diagnostics.Camera.CameraPictureTest;
import com.dortatix.diagnostics.Camera.CameraPictureTest2;
import com.dortatix.diagnostics.Camera.CameraVideoTest;
import com.dortatix.diagnostics.Camera.CameraVideoTest2;
import com.dortatix.diagnostics.Camera.FaceDetectorTest;
import com.dortatix.diagnostics.Camera.FaceDetectorTest2;
import com.dortatix.diagnostics.Connectivity.Baseband_Qualification;
import com.dortatix.diagnostics.Connectivity.BluetoothTest;
import com.dortatix.diagnostics.Connectivity.DataConnectivityTest;
import com.dortatix.diagnostics.Connectivity.GPS_STATUS;
import com.dortatix.diagnostics.Connectivity.NFCStatusActivity;
import com.dortatix.diagnostics.Connectivity.NFCTest;
import com.dortatix.diagnostics.Connectivity.SignalStrengthActivity;
import com.dortatix.diagnostics.Connectivity.WifiDetectionTest;
import com.dortatix.diagnostics.DisplayTests.DeadPixelTestActivity;
import com.dortatix.diagnostics.DisplayTests.DimmingTestActivity;
import com.dortatix.diagnostics.DisplayTests.Discoloration;
import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;
import com.dortatix.diagnostics.DisplayTests.GhostScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.MultiTouch;
import com.dortatix.diagnostics.DisplayTests.TouchAccuracy;
import com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.ZoomTestActivity;
import com.dortatix.diagnostics.General.CpuTest;
import com.dortatix.diagnostics.General.InstalledApplication;
import com.dortatix.diagnostics.General.UpTimeQualification;
import com.dortatix.diagnostics.KeyPadTests.KeypadBackLightTest;
import com.dortatix.diagnostics.KeyPadTests.KeypadPhysicalButtonsTest;
import com.dortatix.diagnostics.Sensors.AccelerometerTest;
import com.dortatix.diagnostics.Sensors.Gyroscope_Sensor;
import com.dortatix.diagnostics.Sensors.HumiditySensorTest;
import com.dortatix.diagnostics.Sensors.LightSensorTest;
import com.dortatix.diagnostics.Sensors.PressureSensorTest;
import com.dortatix.diagnostics.Sensors.ProximitySensorTest;
import com.dortatix.diagnostics.Sensors.TouchIDTest;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import app.logging.LogUtil;

/**
 * Holds no fields and has no methods; its only behaviour is the side effect of the constructor, so
 * a caller typically discards the instance.
 */
public class ActivityLauncher {
    /**
     * Runs synchronously on the caller's thread: builds one Intent, sets flags and extras, then
     * calls startActivity on ctx. The sessionId is forwarded unchanged as an int extra so the
     * started test activity can read it. A null testEnum makes the switch throw
     * NullPointerException before the try block, so that exception reaches the caller instead of
     * being logged.
     */
    public ActivityLauncher(int sessionId, DiagnosticsTestEnum testEnum,Context ctx) {

        // Becomes true only in the KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE case; it selects the flag
        // set after the switch.
        boolean created = false;
        // The default Intent has no target component. Any enum value without a case below leaves
        // this empty Intent in place, and it still gets flags and sessionId and is handed to
        // startActivity.
        Intent Diagnosticsintent = new Intent();
        // Logged at error level even though it marks a normal start, so it appears in filtered
        // logs for every launch.
        LogUtil.logError("Starting Test ActivityLauncher");
        // Each case replaces the default Intent with one aimed at a concrete activity class, built
        // from the application context rather than ctx itself.
        switch(testEnum) {
            case DISPLAY_DEAD_PIXELS_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), DeadPixelTestActivity.class);
                break;
            case DISPLAY_SWIPE_GESTURE_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), GestureSwipeTestActivity.class);
                break;
            case DISPLAY_ZOOM_GESTURE_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), ZoomTestActivity.class);
                break;
            case DISPLAY_TOUCHSCREEN_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), TouchScreenTestActivity.class);
                break;
            case DISPLAY_SCREEN_DIMMING_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), DimmingTestActivity.class);
                break;
            case KEYPAD_BACKLIGHT_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), KeypadBackLightTest.class);
                break;
            case AUDIO_VIBRATION_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), VibrationTest.class);
                break;
            case AUDIO_LOUDSPEAKER_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), LoudSpeakerTest.class);
                break;
            case AUDIO_HEADSET_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), HeadsetTest.class);
                break;
            case AUDIO_MICROPHONE_1_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), MicrophoneTest.class);
                break;
            // Both microphone cases open the same activity; only this one adds the boolean
            // secondMic extra, so the activity must treat a missing extra as the first microphone.
            case AUDIO_MICROPHONE_2_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), MicrophoneTest.class);
                Diagnosticsintent.putExtra("secondMic", true);
                break;
            case AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), SpeechRecognition.class);
                break;
            case CAMERA_FLASH_INTERACTIVE:
                // These two locals are declared inside this case but are in scope for the whole
                // switch block. Later camera cases reuse them and assign before reading, since
                // Java treats them as unassigned on entry to each case.
                Class<?> activityClass;
                int cameraType;
                // A check of greater than 23 means API 24 or later gets the "2" activity. Here the
                // newer class receives cameraType 1 and the older one receives 0, so the same test
                // sends different numbers depending on the API level.
                if (Build.VERSION.SDK_INT > 23) {
                    activityClass = CameraFlashTest2.class;
                    cameraType = 1;
                } else {
                    activityClass = CameraFlashTest.class;
                    cameraType = 0;
                }
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), activityClass);
                Diagnosticsintent.putExtra("cameraType", cameraType);
                break;

            // Front flash uses the same class choice as the rear flash case above but with the
            // cameraType values reversed: 0 on API 24 and later, 1 below it.
            case CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE:
                if (Build.VERSION.SDK_INT > 23) {
                    activityClass = CameraFlashTest2.class;
                    cameraType = 0;
                } else {
                    activityClass = CameraFlashTest.class;
                    cameraType = 1;
                }
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), activityClass);
                Diagnosticsintent.putExtra("cameraType", cameraType);
                break;

            case CAMERA_REAR_CAMERA_INTERACTIVE:
                // For picture tests the API level only picks the class; cameraType is fixed at 0
                // for rear and 1 for front on both branches.
                activityClass = Build.VERSION.SDK_INT > 23 ? CameraPictureTest2.class : CameraPictureTest.class;
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), activityClass);
                Diagnosticsintent.putExtra("cameraType", 0);  // 0 for rear camera
                break;

            case CAMERA_FRONT_CAMERA_INTERACTIVE:
                activityClass = Build.VERSION.SDK_INT > 23 ? CameraPictureTest2.class : CameraPictureTest.class;
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), activityClass);
                Diagnosticsintent.putExtra("cameraType", 1);  // 1 for front camera
                break;
            case CONNECTIVITY_BLUETOOTH_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), BluetoothTest.class);
                break;
            case CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), WifiDetectionTest.class);
                break;
            case BATTERY_AC_CHARGING_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), ACChargingTest.class);
                break;
            case SENSORS_LIGHT_SENSOR_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), LightSensorTest.class);
                break;
            case SENSORS_PROXIMITY_SENSOR_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), ProximitySensorTest.class);
                break;
            // The bounds are passed as int extras named min and max; the activity receives them as
            // given, with no unit or scaling applied here.
            case SENSORS_PRESSURE_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), PressureSensorTest.class);
                Diagnosticsintent.putExtra("min", 1000);
                Diagnosticsintent.putExtra("max", 1040);
                break;
            // This case and SENSORS_HUMIDITY_SENSOR_QUALIFICATION below open the same activity.
            // Only this one supplies the min 20 and max 80 extras, so the other relies on whatever
            // the activity does when they are absent.
            case SENSORS_HUMIDITY_TEST_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), HumiditySensorTest.class);
                Diagnosticsintent.putExtra("min", 20);
                Diagnosticsintent.putExtra("max", 80);
                break;

            case SENSORS_HUMIDITY_SENSOR_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), HumiditySensorTest.class);
                break;

            case GENERAL_CPU_OVERLOAD_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), CpuTest.class);
                break;

            case BATTERY_VOLTAGE_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), BatteryVoltageTest.class);
                break;

            case BATTERY_TEMPERATURE_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), BatteryTempertureTest.class);
                break;

            case BATTERY_LEVEL_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), BatteryLevelTest.class);
                break;
            // The enum constant is spelled CONNECTIVIYT here and must match the declaration in
            // DiagnosticsTestEnum exactly, or this case will not compile.
            case CONNECTIVIYT_NFC_STATUS_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), NFCStatusActivity.class);
                break;
            case CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), SignalStrengthActivity.class);
                break;
            case CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE:
                // Video tests follow the picture pattern: the API level picks CameraVideoTest2 or
                // CameraVideoTest, and cameraType stays 0 for rear and 1 for front on both
                // branches.
                activityClass = Build.VERSION.SDK_INT > 23 ? CameraVideoTest2.class : CameraVideoTest.class;
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), activityClass);
                Diagnosticsintent.putExtra("cameraType", 0);  // 0 for rear camera
                break;
            case CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE:
                activityClass = Build.VERSION.SDK_INT > 23 ? CameraVideoTest2.class : CameraVideoTest.class;
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), activityClass);
                Diagnosticsintent.putExtra("cameraType", 1);  // 1 for front camera
                break;

            case GENERAL_UP_TIME_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), UpTimeQualification.class);
                break;

            case DISPLAY_MULTITOUCH_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), MultiTouch.class);
                break;

            case DISPLAY_TOUCH_ACCURACY_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), TouchAccuracy.class);
                break;

            case SENSORS_ACCELEROMETER_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), AccelerometerTest.class);
                break;

            case SENSORS_GYROSCOPE_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), Gyroscope_Sensor.class);
                break;

            case BATTERY_USB_CHARGING_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), BatteryUsbCharging.class);
                break;

            case CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), DataConnectivityTest.class);
                break;

            case AUDIO_EARPHONES_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), EarphonesNew.class);
                break;

            case AUDIO_EARPIECE_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), Earpiece.class);
                break;

            case GENERAL_USER_INSTALLED_APPS_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), InstalledApplication.class);
                break;

            case DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), Discoloration.class);
                break;

            // The only case that sets created, which keeps the launched activity out of the
            // exclude-from-recents flag set below.
            case KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), KeypadPhysicalButtonsTest.class);
                created = true;
                break;
            case CONNECTIVITY_BASEBAND_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), Baseband_Qualification.class);
                break;

            case CONNECTIVITY_GPS_SIGNAL_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), GPS_STATUS.class);
                break;

            case DISPLAY_GHOST_SCREEN_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), GhostScreenTestActivity.class);
                break;

            case BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), BatteryDrainTestOD.class);
                break;

            // Face detection builds its Intent directly instead of through activityClass. The
            // front test sends cameraType 0 on API 24 and later and 1 below it; the rear case
            // below sends the opposite pair. The picture and video cases instead keep one value
            // per camera.
            case CAMERA_FRONT_FACE_DETECTOR:
                if (Build.VERSION.SDK_INT > 23) {
                    Diagnosticsintent = new Intent(ctx.getApplicationContext(), FaceDetectorTest2.class);
                    Diagnosticsintent.putExtra("cameraType", 0);
                } else {
                    Diagnosticsintent = new Intent(ctx.getApplicationContext(), FaceDetectorTest.class);
                    Diagnosticsintent.putExtra("cameraType", 1);
                }
                break;

            case CAMERA_REAR_FACE_DETECTOR:
                if (Build.VERSION.SDK_INT > 23) {
                    Diagnosticsintent = new Intent(ctx.getApplicationContext(), FaceDetectorTest2.class);
                    Diagnosticsintent.putExtra("cameraType", 1);
                } else {
                    Diagnosticsintent = new Intent(ctx.getApplicationContext(), FaceDetectorTest.class);
                    Diagnosticsintent.putExtra("cameraType", 0);
                }
                break;

            case CONNECTIVITY_NFC_TEST_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), NFCTest.class);
                break;

            case BATTERY_WIRELESS_CHARGING_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), WirelessChargeTest.class);
                break;

            case SENSORS_TOUCH_ID_INTERACTIVE:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), TouchIDTest.class);
                break;
            case BATTERY_HEALTH_QUALIFICATION:
                Diagnosticsintent = new Intent(ctx.getApplicationContext(), BatteryHealthTest.class);
                break;

        }
        // The physical buttons test stays in recents; all other tests are excluded from them
        if (created){
            // setFlags overwrites the whole flag field rather than adding to it, which is harmless
            // only because nothing earlier sets flags. NEW_TASK is required for startActivity from
            // a non-Activity context such as an application or service context. CLEAR_TOP finishes
            // any activities above an existing instance of the target in its task. NO_ANIMATION
            // suppresses the transition.
            Diagnosticsintent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else{
            // Same set as above plus EXCLUDE_FROM_RECENTS, so each test other than the physical
            // buttons test leaves no entry in the recent-apps list.
            Diagnosticsintent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Added after the switch so every branch, including the unmatched default, carries the
        // session id. A test activity that reads an int with a default will get the default if
        // this line is moved before a branch that replaces the Intent.
        Diagnosticsintent.putExtra("sessionId",sessionId);
        // startActivity returns once the start is requested; the test activity runs on its own
        // afterwards. This constructor does not wait for a result, so any outcome must flow back
        // through other channels keyed by sessionId.
        try {
            ctx.startActivity(Diagnosticsintent);
        }
        catch (Exception e){
            // Failures such as an activity not declared in the manifest or an Intent with no
            // resolvable target end here. They are recorded with the enum name and the exception
            // text and are not rethrown, so the caller cannot tell that the launch failed.
            LogUtil.logError("[ActivityLauncher] testEnum: "+testEnum.name()+" Exception: "+e);
        }
    }
}
