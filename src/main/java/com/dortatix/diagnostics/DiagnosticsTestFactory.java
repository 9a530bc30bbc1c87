/*
 * Keeps a static lookup from diagnostics test identifiers to the class that runs them, plus a set
 * marking which of those tests run full screen. Prepare fills both collections once;
 * GetDiagnosticsTest and isTestFullScreenTest only read them, so before Prepare runs they find
 * nothing. Every registered test maps to ActivityLauncher, and the full-screen set is a subset of
 * the mapped tests. All state is static, so it is shared by every caller in the process.
 */
package com.dortatix.diagnostics;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import java.util.HashMap;
import java.util.HashSet;

/**
 * This class maps diagnostics tests enum to test class.
 */
public class DiagnosticsTestFactory {

  // the mapping between the commands scripts enum to class name
  public static final HashMap<DiagnosticsTestEnum, Class> m_LibTests = new HashMap<>();
  // hold list of Enums of tests that should be launched as full screen test
  public static final HashSet<DiagnosticsTestEnum> m_FullScreenTestsList = new HashSet<>();
  // the tests have been prepared or not flag
  public static boolean m_TestsPrepared = false;

  /**
   * This method returns the class of the selected test
   * @param test - test id.
   * @return returns the test class or null if test not found.
   */
  public static Class<?> GetDiagnosticsTest(DiagnosticsTestEnum test){
    // A null test returns null without touching the map; a non-null test not registered by Prepare
    // also returns null, since HashMap.get finds no entry.
    if(test != null){
      return m_LibTests.get(test);
    }
    return null;
  }

  public static boolean isTestFullScreenTest(DiagnosticsTestEnum test){
    // False for null, for any test outside the five added in Prepare, and for every test before
    // Prepare has run.
    return test != null && m_FullScreenTestsList.contains(test);
  }

  public static void Prepare() {
    // The flag makes Prepare idempotent: the first call fills both collections and later calls
    // return at once, leaving the static contents unchanged.
    if (!m_TestsPrepared) {
      // The flag is set before the entries are added, and nothing resets it, so calling Prepare
      // again never rebuilds the entries.
      m_TestsPrepared = true;
      // add all the test commands to the diagnostics test map
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_ZOOM_GESTURE_INTERACTIVE, ActivityLauncher.class);
      // Every entry in this block maps to ActivityLauncher.class, so GetDiagnosticsTest yields the
      // same class whichever registered test is asked for.
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_SWIPE_GESTURE_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_DEAD_PIXELS_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_TOUCHSCREEN_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_SCREEN_DIMMING_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.KEYPAD_BACKLIGHT_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_VIBRATION_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_LOUDSPEAKER_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_HEADSET_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_MICROPHONE_1_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_MICROPHONE_2_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_FLASH_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_FRONT_CAMERA_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_REAR_CAMERA_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_BLUETOOTH_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_AC_CHARGING_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_LIGHT_SENSOR_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_PROXIMITY_SENSOR_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.GENERAL_CPU_OVERLOAD_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_PRESSURE_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_HUMIDITY_SENSOR_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_HUMIDITY_TEST_QUALIFICATION, ActivityLauncher.class);
      // Tests named as qualifications, extractors or detectors are registered the same way as
      // interactive ones, with no separate class.
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_REFERRER_EXTRACTOR, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_LEVEL_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_TEMPERATURE_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_VOLTAGE_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVIYT_NFC_STATUS_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_EARPHONES_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.GENERAL_UP_TIME_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_USB_CHARGING_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_ACCELEROMETER_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_GYROSCOPE_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.GENERAL_USER_INSTALLED_APPS_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.AUDIO_EARPIECE_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_TOUCH_ACCURACY_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_MULTITOUCH_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_VOICE_CALL_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_BASEBAND_QUALIFICATION, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.DISPLAY_GHOST_SCREEN_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_FRONT_FACE_DETECTOR, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CAMERA_REAR_FACE_DETECTOR, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_DRAIN_TEST_QUALIFICATION_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_NFC_TEST_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_WIRELESS_CHARGING_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.SENSORS_TOUCH_ID_INTERACTIVE, ActivityLauncher.class);
      m_LibTests.put(DiagnosticsTestEnum.CONNECTIVITY_GPS_SIGNAL_QUALIFICATION, ActivityLauncher.class);
      // A test missing from this block stays unknown: GetDiagnosticsTest returns null for it even
      // after Prepare.
      m_LibTests.put(DiagnosticsTestEnum.BATTERY_HEALTH_QUALIFICATION, ActivityLauncher.class);

      // The full-screen set is kept apart from the map; each of the five tests added here is also
      // mapped above, so a test reported as full screen always has a class to launch.
      m_FullScreenTestsList.add(DiagnosticsTestEnum.CONNECTIVITY_VOICE_CALL_INTERACTIVE);
      m_FullScreenTestsList.add(DiagnosticsTestEnum.DISPLAY_DEAD_PIXELS_INTERACTIVE);
      m_FullScreenTestsList.add(DiagnosticsTestEnum.DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE);
      m_FullScreenTestsList.add(DiagnosticsTestEnum.DISPLAY_MULTITOUCH_INTERACTIVE);
      // Adding a test here without a matching map entry would make isTestFullScreenTest true while
      // GetDiagnosticsTest returns null.
      m_FullScreenTestsList.add(DiagnosticsTestEnum.DISPLAY_TOUCHSCREEN_INTERACTIVE);
    }
  }
}
