package com.dortatix.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;

import com.dortatix.diagnostics.AudioTests.EarphonesNew;
import com.dortatix.diagnostics.AudioTests.Mic2;
import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.testing.DiagnosticsRun;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The audio and keypad test screens, each started by its test name through the device execute
 * call (code 1) with its params; the device
 * state is Robolectric's (vibrator, audio devices, headset plug broadcast, recognizer), the user
 * answers through the question dialog and the result is what the call settles with.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioKeypadScreensTest {
    private static final int YES = AlertDialog.BUTTON_POSITIVE;
    private static final int NO = AlertDialog.BUTTON_NEGATIVE;
    private Application app;
    private AudioManager audio;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private JSONObject run(String test, String... keyValues) throws JSONException {
        Promise call = DiagnosticsRun.start(1, test, keyValues);
        DiagnosticsRun.launched();
        return DiagnosticsRun.result(call);
    }

    /** Starts a test, waits for its question and answers it; returns the result. */
    private JSONObject answered(int answer, String test, String... keyValues) throws JSONException {
        Promise call = DiagnosticsRun.start(1, test, keyValues);
        DiagnosticsRun.launched();
        DiagnosticsRun.answer(answer);
        return DiagnosticsRun.result(call);
    }

    private static String reason(JSONObject result) throws JSONException {
        return result.getJSONArray("extra").getJSONObject(0).getString("value");
    }

    private static void assertResult(String expected, String expectedReason, JSONObject result) throws JSONException {
        assertEquals(result.toString(), expected, result.getString("result"));
        if (expectedReason != null) {
            assertEquals(expectedReason, reason(result));
        }
    }

    private void headset(int state, int microphone) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
                .putExtra("microphone", microphone));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void vibrationVibratesOnceAndPassesOnYes() throws JSONException {
        JSONObject result = answered(YES, "AUDIO_VIBRATION_INTERACTIVE", "testParam01", "100");
        assertResult("pass", null, result);
        assertArrayEquals(new long[] {0, 100, 300},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void vibrationWithoutAVibratorIsCancelled() throws JSONException {
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        assertResult("cancelled", "Hardware isn't available", run("AUDIO_VIBRATION_INTERACTIVE"));
    }

    @Test
    public void headsetPlugPlaysThenAsksAndFailsOnNo() throws JSONException {
        Promise call = DiagnosticsRun.start(1, "AUDIO_HEADSET_INTERACTIVE", "testParam02", "0", "testParam03", "0");
        DiagnosticsRun.launched();
        headset(1, 0);
        DiagnosticsRun.answer(NO);
        assertResult("fail", "Test Failed", DiagnosticsRun.result(call));
    }

    @Test
    public void earpiecePlaysInCommunicationModeAndRestoresIt() throws JSONException {
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
        Promise call = DiagnosticsRun.start(1, "AUDIO_EARPIECE_INTERACTIVE", "testParam02", "0");
        DiagnosticsRun.launched();
        DiagnosticsRun.answer(YES);
        assertResult("pass", null, DiagnosticsRun.result(call));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void earpieceWithACaptionThatIsNotAJsonValueFails() throws JSONException {
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
        // A caption must be a JSON value (quoted text); this one cannot be shown as a question.
        assertResult("fail", "Test Failed", run("AUDIO_EARPIECE_INTERACTIVE", "testParam02", "0", "passKey", "I heard it"));
    }

    @Test
    public void earpieceMissingIsCancelled() throws JSONException {
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        assertResult("cancelled", "hardware Isn't Available", run("AUDIO_EARPIECE_INTERACTIVE"));
    }

    @Test
    public void loudSpeakerAsksWithTheSpeakerOnAndRestoresVolumeAndSpeaker() throws JSONException {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Promise call = DiagnosticsRun.start(1, "AUDIO_LOUDSPEAKER_INTERACTIVE", "testParam02", "0", "volumeLevel", "100");
        DiagnosticsRun.launched();
        DiagnosticsRun.answer(NO);
        assertResult("fail", "Test Failed", DiagnosticsRun.result(call));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(false, audio.isSpeakerphoneOn());
    }

    @Test
    public void microphoneRecordsOpensMic2AndAsksOverIt() throws JSONException {
        grantMicrophone();
        Promise call = DiagnosticsRun.start(1, "AUDIO_MICROPHONE_1_INTERACTIVE", "testParam01", "1");
        DiagnosticsRun.launched();
        Activity second = DiagnosticsRun.launched();
        assertEquals(Mic2.class, second.getClass());
        DiagnosticsRun.answer(YES);
        assertResult("pass", null, DiagnosticsRun.result(call));
        assertTrue(second.isFinishing());
    }

    @Test
    public void secondMicrophoneBackOnMic2Aborts() throws JSONException {
        grantMicrophone();
        Promise call = DiagnosticsRun.start(1, "AUDIO_MICROPHONE_2_INTERACTIVE", "testParam01", "1");
        MicrophoneTest screen = (MicrophoneTest) DiagnosticsRun.launched();
        assertTrue(screen.m_bSecondMic);
        DiagnosticsRun.launched().onBackPressed();
        assertResult("aborted", null, DiagnosticsRun.result(call));
    }

    @Test
    public void microphoneWithoutPermissionAborts() throws JSONException {
        assertResult("aborted", "Missing Permission", run("AUDIO_MICROPHONE_1_INTERACTIVE"));
    }

    @Test
    public void speechRecognitionPassesOnThePassKey() throws JSONException {
        grantMicrophone();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(pm).addActivityIfNotPresent(recognizer);
        shadowOf(pm).addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Service");
        shadowOf(pm).addServiceIfNotPresent(service);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        Promise call = DiagnosticsRun.start(1, "AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE", "passKey", "hello");
        DiagnosticsRun.launched();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Hello")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertResult("pass", null, DiagnosticsRun.result(call));
    }

    @Test
    public void speechRecognitionWithoutARecognizerIsCancelled() throws JSONException {
        assertResult("cancelled", "Not Supported", run("AUDIO_MICROPHONE_SPEECH_RECOGNITION_INTERACTIVE"));
    }

    @Test
    public void earphonesRecordAndPlayThenAskOnUnplugAndRestoreTheVolume() throws JSONException {
        grantMicrophone();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Promise call = DiagnosticsRun.start(1, "AUDIO_EARPHONES_INTERACTIVE", "testParam01", "1");
        EarphonesNew screen = (EarphonesNew) DiagnosticsRun.launched();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        headset(1, 1);
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        // the user unplugs once the playback is over and the screen shows the disconnect step
        while (!(screen.bIgnoreMultipleCalls2 && !screen.testThread.isAlive()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        headset(0, 0);
        DiagnosticsRun.answer(YES);
        assertResult("pass", null, DiagnosticsRun.result(call));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void earphonesWithoutPermissionAbort() throws JSONException {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertResult("aborted", "Missing Permission", run("AUDIO_EARPHONES_INTERACTIVE"));
    }

    @Test
    public void keypadBackLightAsksAfterFlickering() throws JSONException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertResult("pass", null, answered(YES, "KEYPAD_BACKLIGHT_INTERACTIVE", "testParam01", "0"));
    }

    @Test
    public void keypadBackLightWithoutTouchscreenIsCancelled() throws JSONException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertResult("cancelled", "Hardware isn't available", run("KEYPAD_BACKLIGHT_INTERACTIVE"));
    }

    @Test
    public void physicalButtonsPassWhenBothVolumeKeysArePressedAndTimeOutOtherwise() throws JSONException {
        Promise call = DiagnosticsRun.start(1, "KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE");
        Activity screen = DiagnosticsRun.launched();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertResult("pass", null, DiagnosticsRun.result(call));

        call = DiagnosticsRun.start(1, "KEYPAD_PHYSICAL_BUTTONS_INTERACTIVE", "timeout", "1");
        DiagnosticsRun.launched().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertResult("fail", "Timeout", DiagnosticsRun.result(call));
    }
}
