/*
 * Exposes device audio controls as a service whose methods all return Promises: reading and
 * setting volume, detecting and watching headphones, playing tones, reading and setting the ringer
 * mode, checking the vibrator and locating the microphone. Every volume read, volume write and
 * tone maps the caller's AudioSource code to an output stream through getStreamTypeForAudioSource,
 * so reads and writes hit the same stream. The headphone listener and tone playback keep their
 * promise open after returning and end it on a "stop" notification or, for the listener, on a
 * timer. setServiceMethodsMap registers which of these methods requests can reach and how their
 * parameters are named and typed.
 */
package com.dortatix.framework.services.audio;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MicrophoneInfo;
import android.os.Vibrator;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.audio.helpers.ToneHandler;
import com.dortatix.framework.services.device.helpers.PermissionManager;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Service {


	/**
	 * Integer codes callers pass as audioSource. Only EARPIECE selects the voice call stream, and
	 * only LOUDSPEAKER turns the speakerphone on in the volume setters. UNKNOWN and HEADPHONES
	 * behave like any other non-earpiece code.
	 */
	public static class AudioSource {
		public static int UNKNOWN = -1;
		public static int HEADPHONES = 2;
		public static int LOUDSPEAKER = 1;
		public static int EARPIECE = 0;
	}

	public static int getStreamTypeForAudioSource(int audioSource){
		// EARPIECE plays on the voice call stream, every other source on the music stream
			int outputStream =
				(audioSource == AudioSource.EARPIECE
				? AudioManager.STREAM_VOICE_CALL
				: AudioManager.STREAM_MUSIC);

			return outputStream;
	}

		/**
		 * Resolves with the raw volume step of the selected stream, not a percentage, or with -1
		 * when no AudioManager is available.
		 */
		public Promise getDeviceVolumeByLevel(int audioSource) {
		Promise promise = new Promise();

		AudioManager audio = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
		int result = -1;
		if (audio != null) {
			result = audio.getStreamVolume(getStreamTypeForAudioSource(audioSource));
		}
		promise.succeed(result);
		return promise;
	}

		/**
		 * Resolves with a double, for example step 7 of a maximum of 15 gives 46.666…; resolves
		 * with the int -1 when no AudioManager is available.
		 */
		public Promise getDeviceVolumeByPercent(int audioSource) {
		Promise promise = new Promise();

		AudioManager audio = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
		Number result = -1;
		if (audio != null) {
			int stream = getStreamTypeForAudioSource(audioSource);
			int curStreamVolStep = audio.getStreamVolume(stream);
			int totalStreamVolSteps = audio.getStreamMaxVolume(stream);
			double currentVolInPercent = curStreamVolStep * 100.0 / totalStreamVolSteps;
			result = currentVolInPercent;
		}
		promise.succeed(result);
		return promise;
	}

	/**
	 * Resolves true as soon as any wired or USB headset-type device is listed. It resolves false
	 * below API 23 or without an AudioManager, since getDevices is then not called.
	 */
	public Promise isHeadphoneConnected() {
		// getDevices requires API 23: refer to Build.VERSION_CODES.M
		Promise promise = new Promise();
		boolean result = false;
		AudioManager audio = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
			audio != null) {
			AudioDeviceInfo[] devices = audio.getDevices(AudioManager.GET_DEVICES_ALL);
			for (AudioDeviceInfo outputDevice : devices) {
				if (outputDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES // 4
					|| outputDevice.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET // 3
					|| outputDevice.getType() == AudioDeviceInfo.TYPE_USB_HEADSET // 22
					|| outputDevice.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY) { // 12
					result = true;
					break;
				}
			}
		} else {
			result = false;
		}
		promise.succeed(result);
		return promise;
	}

		/**
		 * Reads getRingerMode's value synchronously through awaitValue. Only RINGER_MODE_SILENT
		 * gives true, so vibrate mode reports false.
		 */
		public Promise isSilentSwitchOn(){
		return Promise.succeeded((Integer) getRingerMode().awaitValue() == AudioManager.RINGER_MODE_SILENT);
	}

		public Promise isVibratorAvailable(){
		Vibrator v = (Vibrator) this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if(v == null){ // sanity check
			return Promise.succeeded(false);
		}
		return Promise.succeeded(v.hasVibrator());
	}

		/**
		 * The returned promise stays pending and broadcasts one event per headset plug intent.
		 * With durationMs of 0 or more, a timer unregisters the receiver and succeeds the promise
		 * after that many milliseconds. With -1 or less, no timer is scheduled and listening lasts
		 * until a "stop" notification arrives through the handler.
		 */
		public Promise listenToHeadphonesStateChanges(int durationMs){

		Promise promise = new Promise();

		BroadcastReceiver headphonesListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean hasMic = false;
				boolean hasHeadset = false;
				try {
					// These are the ACTION_HEADSET_PLUG extras, where 1 means plugged in or mic
					// present and a missing extra falls back to 0, so false.
					hasHeadset = intent.getIntExtra("state", 0) == 1;
					hasMic = intent.getIntExtra("microphone", 0) == 1;
				} catch (Exception e) {
					LogUtil.logError("[Audio] (listenToHeadphonesStateChanges) Exception try to obtain headset state: " + e);
					hasMic = false;
				}
				try {
					String portName = intent.getStringExtra("portName");
					// The port name match is case-insensitive, so "USB" and "usb" are treated
					// alike.
					if(portName != null && portName.toLowerCase().contains("usb")){
						if(hasHeadset && !hasMic){
							// a USB connection plugged in without a mic is not reported
							return;
						}
					}
				} catch (Exception e) {
					LogUtil.logError("[Audio] (listenToHeadphonesStateChanges) Exception try to obtain headset portName: " + e);
				}
				try {
					// Each event has the shape
					// {"name":"headphoneStateChanged","data":{"isHeadsetPlugged":…,"isHeadsetSupportsMic":…}}.
					promise.broadcast(new JSONObject().put("name", "headphoneStateChanged").put("data", new JSONObject().put("isHeadsetPlugged", hasHeadset).put("isHeadsetSupportsMic", hasMic)));
				}catch (JSONException e){
					LogUtil.logError("[Audio] (listenToHeadphonesStateChanges) failed to post event: "+e);
				}
			}
		};
		// Register the broadcast receiver to get events about headset plugging
		mContext.registerReceiver(headphonesListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// Each call gets its own single-thread scheduler, which the timeout task or the stop
		// handler shuts down.
		ScheduledExecutorService testTimer = Executors.newSingleThreadScheduledExecutor();

		// start timer which will unregister listener after requested time
		if (durationMs > -1) {
			testTimer.schedule(new Runnable(){
				@Override public void run() {
					// Shutting down inside the task lets the scheduler thread end once this one
					// task finishes.
					testTimer.shutdown();
					try {
						mContext.unregisterReceiver(headphonesListener);
						promise.succeed(null);
					}catch (Exception e){
						LogUtil.logError("[Audio] (listenToHeadphonesStateChanges) failed to report timeout "+e);
					}
				}
			}, durationMs, TimeUnit.MILLISECONDS);
		}
		// listen to cancelation
		Promise.Callback cancelHandler = new Promise.Callback() {
			@Override
			public void onTrigger(final Object result) {
				// Only a result whose notification.name is "stop" ends listening. Other names are
				// ignored, and a missing notification or name key is logged as a JSONException.
				JSONObject res = (JSONObject) result;
				try {
					if (res.getJSONObject("notification").getString("name").equals("stop")) {
						if (testTimer != null) {
							// Cancelling the pending timeout keeps it from later unregistering the
							// already removed receiver and succeeding the promise a second time.
							testTimer.shutdownNow();
						}
						mContext.unregisterReceiver(headphonesListener);
						promise.succeed(null);
					}
				}catch (JSONException e){
					LogUtil.logError("[Audio] (listenToHeadphonesStateChanges) (onTrigger) Exception "+e);
				}
			}
		};
		promise.addHandler(cancelHandler);

		return promise;
	}

	public Promise playToneEarpiece(JSONObject params){
		return playTone(params, AudioSource.EARPIECE);
	}

	public Promise playToneLoudspeaker(JSONObject params){
		return playTone(params, AudioSource.LOUDSPEAKER);
	}

	/**
	 * If any of volumeLevel, frequency or duration is missing or not an int, the promise fails
	 * with null and nothing is played. Otherwise the volume percent and speakerphone routing are
	 * applied first. A ToneHandler is then built with the promise, frequency, duration, a 44100 Hz
	 * sample rate and the stream matching the source. A later "stop" notification calls its stop
	 * and succeeds the promise.
	 */
	public Promise playTone(final JSONObject params, int audioSource){
		final Promise promise = new Promise();

		// get values from json object
		int volumeLevel = 0;
		int frequency = 0;
		int duration = 0;

		try {
			// volumeLevel is a percentage, since it is passed to setDeviceVolumeByPercent.
			volumeLevel = params.getInt("volumeLevel");
			frequency = params.getInt("frequency");
			duration = params.getInt("duration");
		}catch(Exception e){
			LogUtil.logError("[playTone] failed to get values from json "+e);
			promise.fail(null);
			return promise;
		}

		setDeviceVolumeByPercent(volumeLevel,audioSource);

		int outputStream = getStreamTypeForAudioSource(audioSource);
		final ToneHandler toneHandler = new ToneHandler(mContext, true, promise, frequency, duration, 44100, outputStream); // sample rate 44100 Hz

		Promise.Callback cancelHandler = new Promise.Callback() {
			@Override
			public void onTrigger(final Object result) {
				JSONObject res = (JSONObject) result;
				try {
					if (res.getJSONObject("notification").getString("name").equals("stop")) {
						toneHandler.stop();
						promise.succeed(null);
					}
				} catch (JSONException e){
					LogUtil.logDebugAlt("[playTone] Exception (onTrigger): "+e);
				}
			}
		};

		promise.addHandler(cancelHandler);
		return promise;
	}

	/**
	 * volumeLevelToSet is a step count, not a percentage. It is compared as a double but written
	 * truncated, so 7.9 against a current step of 7 counts as different and sets step 7. Flags of
	 * 0 ask AudioManager for no UI or sound on the change. The speakerphone is switched on only
	 * for LOUDSPEAKER and switched off for every other source.
	 */
	public Promise setDeviceVolumeByLevel(double volumeLevelToSet, int audioSource) {

		Promise promise = new Promise();

		AudioManager audio = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);

		if (audio != null) {
			int streamType = getStreamTypeForAudioSource(audioSource);

			double mediaTrackNum = audio.getStreamVolume(streamType);
			// update the volume only when it differs from the requested level
			if (mediaTrackNum != volumeLevelToSet){
				audio.setStreamVolume(streamType, (int) volumeLevelToSet, 0);
			}
			// set loudspeaker/earphones mode for next playback if needed
			audio.setSpeakerphoneOn(audioSource == AudioSource.LOUDSPEAKER);

		}
		promise.succeed(null);
		return promise;
	}

	/**
	 * Routing is set before the volume is read, and the target step is the percentage of the
	 * maximum rounded down. For example, with a maximum of 15 a request of 50 gives 7.5, so step
	 * 7. With step 7 already set, the current value reads as 46.67 and still differs from 50, so
	 * step 7 is written again.
	 */
	public Promise setDeviceVolumeByPercent(int volumeLevelToSet, int audioSource) {

		Promise promise = new Promise();

		AudioManager audio = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE);

		if (audio != null) {
			int streamType = getStreamTypeForAudioSource(audioSource);

			// set loudspeaker/earphones mode for next playback if needed
			audio.setSpeakerphoneOn(audioSource == AudioSource.LOUDSPEAKER);

			int curStreamVolStep = audio.getStreamVolume(streamType);
			int totalStreamVolSteps = audio.getStreamMaxVolume(streamType);
			double currentVolInPercent = curStreamVolStep * 100.0 / totalStreamVolSteps;
			// update the volume only when it differs from the requested percent
			if (currentVolInPercent != volumeLevelToSet){
				int neededVoiceStep = (int) (volumeLevelToSet * totalStreamVolSteps / 100.0);
				audio.setStreamVolume(streamType, neededVoiceStep, 0);
			}
		}
		promise.succeed(null);
		return promise;
	}


		/**
		 * Resolves immediately with AudioManager's ringer mode int, which isSilentSwitchOn also
		 * relies on.
		 */
		public Promise getRingerMode(){
		AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		return Promise.succeeded(manager.getRingerMode());
	}

		/**
		 * changeRequired is true when mode is not one of the silent, vibrate or normal constants;
		 * such input fails with "missingParams". Otherwise the mode is applied and read back, and
		 * the promise resolves true only if the device actually reports the requested mode.
		 */
		public Promise setRingerMode(int mode){

		boolean same = true;
		boolean changeRequired =
		(mode != AudioManager.RINGER_MODE_SILENT &&
			mode != AudioManager.RINGER_MODE_VIBRATE &&
			mode != AudioManager.RINGER_MODE_NORMAL);

		if(changeRequired){
			return Promise.failed("missingParams");
		}

		AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		manager.setRingerMode(mode);
		same = (manager.getRingerMode() == mode) ? true : false;
		return Promise.succeeded(same);
	}

	/**
	 * Fails with "missingPermission" without RECORD_AUDIO and with "notSupported" below API 28 or
	 * for an unknown position. Any exception fails with null, including an empty active microphone
	 * list, where get(0) throws.
	 */
	public Promise getMicrophoneLocation() {
		Promise promiseRes = new Promise();
		try {

			boolean isGranted = PermissionManager.hasPermission(mContext, Manifest.permission.RECORD_AUDIO);
			if (!isGranted) {
				LogUtil.logWarnAlt("[Audio] (getMicrophoneLocation) Missing microphone permission");
				promiseRes.fail("missingPermission");
				return promiseRes;
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {//API LEVEL 28
				// A default AudioRecord is built only to query active microphones. It is released
				// in the finally block before the list is used, so it is freed even if the query
				// throws.
				AudioRecord.Builder builder = new AudioRecord.Builder();
				AudioRecord audioRecord = builder.build();
				List<MicrophoneInfo> microphoneInfoList;
				try {
					microphoneInfoList = audioRecord.getActiveMicrophones();
				} finally {
					audioRecord.release();
				}
				// Only the first active microphone is reported, as its x, y and z coordinates.
				MicrophoneInfo microphoneInfo = microphoneInfoList.get(0);
				MicrophoneInfo.Coordinate3F position = microphoneInfo.getPosition();
				if (MicrophoneInfo.POSITION_UNKNOWN.equals(position)) {
					LogUtil.logWarnAlt("[Audio] (getMicrophoneLocation) Received Unknown position for current device");
					promiseRes.fail("notSupported");
					return promiseRes;
				}
				JSONObject locationRes = new JSONObject();
				locationRes.put("x", position.x);
				locationRes.put("y", position.y);
				locationRes.put("z", position.z);
				promiseRes.succeed(locationRes);
			} else {
				LogUtil.logError("[Audio] (getMicrophoneLocation) Call requires API level 28 (current device's API is " + android.os.Build.VERSION.SDK_INT + ")");
				promiseRes.fail("notSupported");
			}

		} catch (Exception e) {
			LogUtil.logError("[Audio] (getMicrophoneLocation) Exception " + e);
			promiseRes.fail(null);
		}
		return promiseRes;
	}


	@Override
	public void setServiceName() {
		this.mServiceName = "audio";
	}

	/**
	 * Fills three tables. The first maps each request constant to a method name, and the other two
	 * are keyed by that name and give the parameter names and types in call order. Counts and
	 * types must match the Java signature, or the call can't line up its arguments. playTone and
	 * setRingerMode are not registered, so requests reach tones only through the earpiece and
	 * loudspeaker wrappers.
	 */
	@Override
	public void setServiceMethodsMap() {
		//
		// Set up service methods map
		//
		mServiceMethodsMap.put(IPC.protocol.request.PLAY_TONE_EARPIECE, "playToneEarpiece");
		mServiceMethodsMap.put(IPC.protocol.request.GET_DEVICE_VOLUME_BY_LEVEL, "getDeviceVolumeByLevel");
		mServiceMethodsMap.put(IPC.protocol.request.GET_DEVICE_VOLUME_BY_PERCENT, "getDeviceVolumeByPercent");
		mServiceMethodsMap.put(IPC.protocol.request.SET_DEVICE_VOLUME_BY_LEVEL, "setDeviceVolumeByLevel");
		mServiceMethodsMap.put(IPC.protocol.request.SET_DEVICE_VOLUME_BY_PERCENT, "setDeviceVolumeByPercent");
		mServiceMethodsMap.put(IPC.protocol.request.PLAY_TONE_LOUDSPEAKER, "playToneLoudspeaker");
		mServiceMethodsMap.put(IPC.protocol.request.IS_HEADPHONES_CONNECTED, "isHeadphoneConnected");
		mServiceMethodsMap.put(IPC.protocol.request.LISTEN_TO_HEADPHONE_STATE, "listenToHeadphonesStateChanges");
		mServiceMethodsMap.put(IPC.protocol.request.IS_SILENT_SWITCH_ON, "isSilentSwitchOn");
		mServiceMethodsMap.put(IPC.protocol.request.IS_VIBRATOR_AVAILABLE, "isVibratorAvailable");
		mServiceMethodsMap.put(IPC.protocol.request.GET_RINGER_MODE, "getRingerMode");
		mServiceMethodsMap.put(IPC.protocol.request.GET_MICROPHONE_LOCATION, "getMicrophoneLocation");

		//
		// Set up service method parameter names mapping
		//
		mNativeMethodParamNames.put("playToneEarpiece", new String[] {"params"});
		mNativeMethodParamNames.put("getDeviceVolumeByLevel", new String[] {"audioSource"});
		mNativeMethodParamNames.put("getDeviceVolumeByPercent", new String[] {"audioSource"});
		mNativeMethodParamNames.put("setDeviceVolumeByLevel", new String[] {"volumeLevelToSet", "audioSource"});
		mNativeMethodParamNames.put("setDeviceVolumeByPercent", new String[] {"volumeLevelToSet", "audioSource"});
		mNativeMethodParamNames.put("playToneLoudspeaker", new String[] {"params"});
		mNativeMethodParamNames.put("isHeadphoneConnected", new String[] {});
		mNativeMethodParamNames.put("listenToHeadphonesStateChanges", new String[] {"durationMs"});
		mNativeMethodParamNames.put("isSilentSwitchOn", new String[] {});
		mNativeMethodParamNames.put("isVibratorAvailable", new String[] {});
		mNativeMethodParamNames.put("getRingerMode", new String[] {});
		mNativeMethodParamNames.put("getMicrophoneLocation", new String[] {});

		//
		// Set up service method parameter types mapping
		//
		mNativeMethodParamTypes.put("playToneEarpiece", new Class[] {JSONObject.class});
		mNativeMethodParamTypes.put("getDeviceVolumeByLevel", new Class[] {int.class});
		mNativeMethodParamTypes.put("getDeviceVolumeByPercent", new Class[] {int.class});
		// The level setter takes a double and the percent setter an int, matching their declared
		// parameters.
		mNativeMethodParamTypes.put("setDeviceVolumeByLevel", new Class[] {double.class, int.class});
		mNativeMethodParamTypes.put("setDeviceVolumeByPercent", new Class[] {int.class, int.class});
		mNativeMethodParamTypes.put("playToneLoudspeaker", new Class[] {JSONObject.class});
		mNativeMethodParamTypes.put("isHeadphoneConnected", new Class[] {});
		mNativeMethodParamTypes.put("listenToHeadphonesStateChanges", new Class[] {int.class});
		mNativeMethodParamTypes.put("isSilentSwitchOn", new Class[] {});
		mNativeMethodParamTypes.put("isVibratorAvailable", new Class[] {});
		mNativeMethodParamTypes.put("getRingerMode", new Class[] {});
		mNativeMethodParamTypes.put("getMicrophoneLocation", new Class[] {});

	}
}
