package com.dortatix.framework.services.audio;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static com.dortatix.testing.Streams.events;
import static com.dortatix.testing.Streams.stop;
import static com.dortatix.testing.Streams.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private Application app;
    private AudioManager audio;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
    }

    @Test
    public void volumeIsSetAndReadPerSource() throws Exception {
        assertTrue(call("audio", IPC.protocol.request.SET_DEVICE_VOLUME_BY_PERCENT, "{\"volumeLevelToSet\":50,\"audioSource\":1}").succeeded);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(7, call("audio", IPC.protocol.request.GET_DEVICE_VOLUME_BY_LEVEL, "{\"audioSource\":2}").response());
        assertEquals(700 / 15.0, ((Number) call("audio", IPC.protocol.request.GET_DEVICE_VOLUME_BY_PERCENT, "{\"audioSource\":1}").response()).doubleValue(), 1e-9);

        assertTrue(call("audio", IPC.protocol.request.SET_DEVICE_VOLUME_BY_LEVEL, "{\"volumeLevelToSet\":3.9,\"audioSource\":0}").succeeded);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void toneSetsTheVolumeAndPlaysUntilItsEndOrStop() throws Exception {
        assertTrue(call("audio", IPC.protocol.request.PLAY_TONE_EARPIECE, "{\"params\":{\"volumeLevel\":100,\"frequency\":1000,\"duration\":100}}").succeeded);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        Promise tone = ServiceManager.serviceCall("audio", IPC.protocol.request.PLAY_TONE_LOUDSPEAKER, "{\"params\":{\"volumeLevel\":20,\"frequency\":440,\"duration\":60000}}");
        // "stop" reaches a call only once it runs on the service; sent until the tone ends
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (tone.successValues.isEmpty() && System.currentTimeMillis() < end) {
            stop(tone);
            for (int i = 0; i < 20 && tone.successValues.isEmpty(); i++) {
                com.dortatix.testing.Streams.idle();
            }
        }
        assertTrue(await(tone).succeeded);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertFalse(call("audio", IPC.protocol.request.PLAY_TONE_LOUDSPEAKER, "{\"params\":{}}").succeeded);
    }

    @Test
    public void headphonesConnectedAndTheirChanges() throws Exception {
        assertEquals(false, call("audio", IPC.protocol.request.IS_HEADPHONES_CONNECTED, "{}").response());
        shadowOf(audio).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertEquals(true, call("audio", IPC.protocol.request.IS_HEADPHONES_CONNECTED, "{}").response());

        Promise stream = ServiceManager.serviceCall("audio", IPC.protocol.request.LISTEN_TO_HEADPHONE_STATE, "{\"durationMs\":-1}");
        List<JSONObject> events = events(stream);
        JSONObject event = until(events, () -> app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1)));
        assertEquals("headphoneStateChanged", event.getString("name"));
        assertTrue(event.getJSONObject("data").getBoolean("isHeadsetPlugged"));
        assertTrue(event.getJSONObject("data").getBoolean("isHeadsetSupportsMic"));
        stop(stream);
        assertTrue(await(stream).succeeded);
    }

    @Test
    public void ringerSilentSwitchAndVibrator() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        assertEquals(AudioManager.RINGER_MODE_SILENT, call("audio", IPC.protocol.request.GET_RINGER_MODE, "{}").response());
        assertEquals(true, call("audio", IPC.protocol.request.IS_SILENT_SWITCH_ON, "{}").response());
        assertEquals(true, call("audio", IPC.protocol.request.IS_VIBRATOR_AVAILABLE, "{}").response());
    }

    @Test
    public void microphoneLocationNeedsThePermission() throws Exception {
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        assertEquals("missingPermission", call("audio", IPC.protocol.request.GET_MICROPHONE_LOCATION, "{}").response());
    }
}
