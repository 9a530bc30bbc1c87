/*
 * Runs an interactive headset audio check as an activity. On start it reads test parameters with
 * fallbacks, saves and adjusts audio mode, speakerphone and music volume, and registers a receiver
 * for headset plug events. A plug-in starts a looping sound plus two timers: one swaps to the
 * final instruction when the play time ends, the other stops playback and asks the user to pick
 * pass or fail. Unplugging mid-play jumps straight to that question. The skip, cancel and done
 * paths each call cleanup, which restores audio settings, unregisters the receiver and stops
 * timers, then report a result and finish.
 */
package com.dortatix.diagnostics.AudioTests;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import lib.graphics.svg.SvgResource;
import app.logging.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadsetTest extends TestLibraryActivity implements DiagnosticsInterface {
	public final Activity instance = this;
	public AudioManager audioManager;
	public boolean m_bSettingsChanged = false;
	/**
	 * Audio mode and speakerphone state captured in internalOnTestStart; cleanup puts them back
	 * only while m_bSettingsChanged is true.
	 */
	public int m_nStartMode = AudioManager.MODE_NORMAL;
	public boolean m_bSpeakerOn = false;
	public ScrollView mScrollView;
	public TextView mTextStatus;
	public TextView header;
	public ImageView imageView2;
	public String instruction1;
	public String instruction2;
	public String instruction3;
	public MediaPlayer m_player;
	public boolean m_connectedHeadSet;
	/**
	 * These executors are static, so all instances share them. Each is replaced by a fresh
	 * executor before it schedules work, and cleanup shuts down any that are still running.
	 */
	public static ScheduledExecutorService alertTimer;
	public static ScheduledExecutorService timer;
	public static ScheduledExecutorService timerDisplayMessage;
	public static ScheduledExecutorService playingTimer;
	/**
	 * Both values are milliseconds but are divided by 1000 with integer division when scheduled,
	 * so the fraction is dropped: 15000 gives 15 s, 1500 gives 1 s.
	 */
	public int m_timeToPlaySound;
	public int m_time_display_question;
	public int m_maxNumOfSpeakerTimes;
	public static boolean m_testDisplayMessage;
	public static boolean startPlay;
	/**
	 * Set to this activity in onCreate; used to register and unregister the headset receiver and
	 * to send broadcasts.
	 */
	public static Context ctx;
	public boolean m_bIsDisplayedMsg;
	public double originalPercent;
	public int volumeLevel;
	public boolean volumeIncrease;
	public int maxLevel;
	public int originalVolume;

	public Object m_testParam3;
	public Object m_testInstructions1;
	public Object m_testInstructions2;
	public Object m_testInstructions3;

	public boolean bIsHeadsetConnected = false;

	public boolean m_testDone;
	public final BroadcastReceiver m_headsetDetector = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// set helper, to prevent TestCancelBackKey getting fired while app goes to background
			m_bBlockOnPauseBackKeyPressed = true;
			// A "state" extra of 1 means plugged in; a null intent or a missing extra counts as
			// unplugged.
			bIsHeadsetConnected = (intent != null && intent.getIntExtra("state", 0) == 1);
			if (bIsHeadsetConnected) {
				if (volumeIncrease) {
					// Integer arithmetic before widening to double: current volume 7 of max 15
					// gives 700 / 15 = 46, stored as 46.0, so the percent compares as whole
					// numbers.
					originalPercent = (originalVolume * 100) / maxLevel;
					if (originalPercent != volumeLevel) {
						// Target step from the wanted percent, also truncated: 100% of 15 is 15,
						// 50% of 15 is 750 / 100 = 7.
						double temp = (volumeLevel * maxLevel) / 100;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) temp, 0);
					}
				}
				mTextStatus.setText(instruction2);
				UpdateImageSVG("audio_headphones_playing.svg");
				// Starts looping playback and the playing timer that later shows the last
				// instruction.
				speakerTest(ctx, true);
				m_connectedHeadSet = true;
				timerDisplayMessage = Executors.newSingleThreadScheduledExecutor();
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new MCERunnable(mThrowableHandler) {
					@Override
					public void mce_run() {
						// Delay is play time plus question time in whole seconds; with defaults 15
						// + 10 the question appears 25 s after plug-in.
						timerDisplayMessage.schedule(displayMessageTimer, (m_timeToPlaySound / 1000) + (m_time_display_question / 1000), TimeUnit.SECONDS);
					}
				}, 0);
			} else if (!bIsHeadsetConnected && !startPlay) {
				// Unplugged before any sound has started: keep asking the user to connect the
				// headset.
				mTextStatus.setText(instruction1);
			} else if (!bIsHeadsetConnected && startPlay) {
				// stop the reproduction to the headset
				try {
					m_connectedHeadSet = false;
					if (m_player != null) m_player.stop();
				} catch (Exception ex) {
					LogUtil.logError(" [HeadsetTest] (m_headsetDetector) Stopping Media Player Failed");
				}
				try {
					if (m_player != null) m_player.release();
				} catch (Exception e) {
					LogUtil.logError(" [HeadsetTest] (m_headsetDetector) Releasing Media Player Failed");
				}
				// Unplugging while the sound plays skips the remaining play time and shows the
				// question at once.
				m_testDisplayMessage = true;
				startPlay = false;
				DisplayTestMessage(true);
			} else if (m_connectedHeadSet) {
				m_testDone = true;
				speakerTest(ctx, false);
			}
		}
	};

	/**
	 * Cancels the pending question timer so the question cannot be triggered twice.
	 * m_bIsDisplayedMsg, reset in internalOnTestStart, lets the question show at most once per
	 * run. The dialog is posted to the main looper because callers run on executor or receiver
	 * threads.
	 */
	private void DisplayTestMessage(boolean fBRes) {
		if (timerDisplayMessage != null) timerDisplayMessage.shutdownNow();
		if (m_bIsDisplayedMsg == false) {
			m_bIsDisplayedMsg = true;
			Handler handler = new Handler(Looper.getMainLooper());
			final boolean finalfBRes = fBRes;
			handler.post(new MCERunnable(mThrowableHandler) {
				@Override
				public void mce_run() {
					if (finalfBRes) {
						try {
							// The passKey and failKey values are inserted as raw JSON text, so
							// they must already be valid JSON values such as quoted strings;
							// otherwise the JSONException is caught below and no question is
							// shown. Id 1 is pass and id 2 is fail.
							JSONArray msgArray = new JSONArray("[" + "{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"}" + "," + "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}" + "]");
							ResponseCallback callback = new ResponseCallback() {
								@Override
								public void onResponse(JSONObject object) {
									// Stays 0 when the response has no usable id, which counts as
									// a failure.
									int selectedId = 0;
									try {
										selectedId = Integer.parseInt(object.getString("id"));
									} catch (Exception ex) {
										LogUtil.logError("[HeadsetTest] (DisplayTestMessage) exception " + ex);
									}

									boolean fSuccess = (selectedId == 1);
									TestDone(fSuccess, false);
								}
							};
							// Stops and releases the player and deletes the sound file before
							// waiting for the answer.
							speakerTest(ctx, false);
							// Cancels the overall timeout, so only the shorter alert timeout below
							// can end the test while the question is open.
							timer.shutdownNow();
							alertTimer = Executors.newSingleThreadScheduledExecutor();
							alertTimer.schedule(testCancelAlertTimer, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
							// askDescription is a format string filled with
							// m_maxNumOfSpeakerTimes, which internalOnTestStart sets to 1.
							mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfSpeakerTimes), "normal", msgArray, callback, ctx);
						} catch (Exception ex2) {
							LogUtil.logError("[HeadsetTest] (DisplayTestMessage) exception2 " + ex2);
						}
					}
				}
			});
		}
	}

	/**
	 * Runs on the playingTimer thread once the play time ends. The text and image change goes
	 * through runOnUiThread because views must be touched on the UI thread. The player is only
	 * stopped here; the question comes later from displayMessageTimer.
	 */
	public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			if (!m_testDone) {
				// Playing time is over: stop the sound and show the next instruction
				try {
					if (m_player != null) m_player.stop();
					instance.runOnUiThread(new MCERunnable(mThrowableHandler) {
						public void mce_run() {
							mTextStatus.setText(instruction3);
							UpdateImageSVG("audio_headphones.svg");
						}
					});
				} catch (Exception ex) {
					LogUtil.logError(" [HeadsetTest] (m_headsetDetector) testTimer exception: " + ex);
				}
				m_testDisplayMessage = true;
			}
		}
	};

	/**
	 * Overall test timeout scheduled at start; reports a failure flagged as a timeout.
	 */
	public final Runnable testCancel = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			if ((m_player != null) && m_player.isPlaying()) m_player.stop();
			TestDone(false, true);
		}
	};

	/**
	 * Fires on the timerDisplayMessage thread at play time plus question time after plug-in, then
	 * hands off to DisplayTestMessage.
	 */
	public final Runnable displayMessageTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			try {
				if (m_player != null) {
					m_player.stop();
					m_player.release();
				}
			} catch (Exception ex) {
				LogUtil.logError("[HeadsetTest] (displaymessagetimer) " + "Exception in mediaPlayer stop / release " + ex);
			}
			m_testDisplayMessage = true;
			startPlay = false;
			DisplayTestMessage(true);
		}
	};

	/**
	 * Fires when the user has not answered within alertTimeout seconds, failing the test as a
	 * timeout.
	 */
	public final Runnable testCancelAlertTimer = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};

	/**
	 * Failures to load or draw the image are only logged, so the test goes on without the picture.
	 * The software layer matches how onCreate draws the same SVG drawables.
	 */
	private void UpdateImageSVG(String fileName) {
		SvgResource svgResource = null;
		try {
			svgResource = m_ResourceLoader.GetSVGResourceFromDevice(fileName);
			imageView2.setImageDrawable(svgResource.createPictureDrawable());
			imageView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception ex) {
			LogUtil.logError(" [HeadsetTest] (m_headsetDetector) UpdateImageSVG exception: " + ex);
		}
	}

	/**
	 * May run before internalOnTestStart or after playback was already released, so each teardown
	 * step is guarded by a null check or a try/catch rather than assuming earlier state.
	 */
	private void cleanup() {
		m_bIsOnPauseCalledAfterTestDone = true;
		startPlay = false;
		if (m_testDisplayMessage == true) m_testDisplayMessage = false;
		speakerTest(ctx, false);
		if (m_bSettingsChanged) {
			m_bSettingsChanged = false;
			if (audioManager != null) {
				audioManager.setSpeakerphoneOn(m_bSpeakerOn);
				audioManager.setMode(m_nStartMode);
			}
		}
		try {
			// Unregistering a receiver that was never registered throws, which is caught and
			// logged here.
			if (ctx != null) ctx.unregisterReceiver(m_headsetDetector);
		} catch (Exception e) {
			LogUtil.logError("[HeadsetTest] (cleanup) Failed to unregisterReceiver " + e);
		}
		try {
			m_player.release();
		} catch (Exception e) {
			LogUtil.logError("[HeadsetTest] (cleanup) Failed to release media player, Exception: " + e);
		}
		try {
			m_ResourceLoader.DeleteSoundFile();
		} catch (Exception e) {
			LogUtil.logError("[HeadsetTest] (cleanup) Failed to delete sound file, Exception: " + e);
		}
		if (alertTimer != null && !alertTimer.isShutdown()) {
			alertTimer.shutdownNow();
		}
		if (timer != null && !timer.isShutdown()) {
			timer.shutdownNow();
		}
		if (timerDisplayMessage != null && !timerDisplayMessage.isShutdown()) {
			timerDisplayMessage.shutdownNow();
		}
		// Only this executor is nulled afterward; the others stay as shut-down instances until
		// replaced.
		if (playingTimer != null && !playingTimer.isShutdown()) {
			playingTimer.shutdownNow();
			playingTimer = null;
		}
		// Restores the music volume captured at start. This is a no-op when internalOnTestStart
		// never ran, since originalVolume is still 0.
		if (audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	}

	/**
	 * Views, fonts and ctx are set before ready() is called; internalOnTestStart depends on
	 * mTextStatus and ctx being set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostics_generic);

		ImageView imageView1 = (ImageView) findViewById(R.id.generic_icon);
		imageView2 = (ImageView) findViewById(R.id.generic_image_full);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mScrollView = (ScrollView) findViewById(R.id.generic_scroll_instructions);
		mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
		header = (TextView) findViewById(R.id.generic_text_header);
		Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
		header.setTypeface(typeface);
		try {
			SvgResource svgResource1 = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
			SvgResource svgResource2 = m_ResourceLoader.GetSVGResourceFromDevice("audio_headphones.svg");
			imageView1.setImageDrawable(svgResource1.createPictureDrawable());
			imageView2.setImageDrawable(svgResource2.createPictureDrawable());
			imageView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			imageView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (Exception ex) {
			LogUtil.logError("[HeadsetTest] (onCreate) " + "Exception in mediaPlayer stop / release " + ex);
		}
		ctx = this;
		mDiagnosticsProxy.ready();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onUserLeaveHint() {
		// Happens on home button press: leaving the test cancels it like the back key
		TestLibraryActivity.m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	/**
	 * Each terminal path below runs cleanup first, then reports exactly one result and finishes
	 * the activity.
	 */
	@Override
	public void internalOnTestSkip() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}

	@Override
	public void internalOnTestCancel() {
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(TestLibraryActivity.m_cancelMsg));
		finish();
	}

	@Override
	public void internalTestDone(boolean fSuccess, boolean fFromTimeOut) {
		cleanup();
		if (fSuccess) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		} else {
			// fFromTimeOut picks the timeout reason over the plain failure reason.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(fFromTimeOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		}
		finish();
	}

	private void sendCloseSystemDialogBroadcast() {
		// Try to close recent apps - only below API 30 when targeting API 31+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && this.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
			Intent closeRecentApps = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			ctx.sendBroadcast(closeRecentApps);
		}
	}

	/**
	 * While a headset is connected, back does not cancel the test. It only sets the background
	 * flag and tries to close system dialogs; otherwise it cancels with the back-key reason.
	 */
	@Override
	public void onBackPressed() {
		if (bIsHeadsetConnected) {
			try {
				// set helper, to prevent TestCancelBackKey getting fired while app goes to background
				m_bBlockOnPauseBackKeyPressed = true;
				// Close recent apps
				sendCloseSystemDialogBroadcast();
			} catch (Exception ex) {
				LogUtil.logError("[HeadsetTest] (onBackPressed) Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast " + ex);
			}
		} else {
			TestLibraryActivity.m_cancelMsg = "Back key pressed";
			onTestCancel();
		}
	}

	@Override
	public void onTestCancelBackKey() {
		if (bIsHeadsetConnected) {
			try {
				// set helper, to prevent TestCancelBackKey getting fired while app goes to background
				m_bBlockOnPauseBackKeyPressed = true;

				sendCloseSystemDialogBroadcast();
				// Local RestartMe broadcast carrying this class name, followed by a toast telling
				// the user the test will resume.
				Intent intent = new Intent("com.dortatix.mceiotraceagent.RestartMe");
				intent.putExtra("Activity", this.getClass().getName());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				Toast.makeText(this, "Test will resume shortly", Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				LogUtil.logError("[HeadsetTest] (onTestCancelBackKey) Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast " + ex);
			}
		} else {
			TestLibraryActivity.m_cancelMsg = "Back key pressed";
			onTestCancel();
		}
	}

	/**
	 * Order matters: defaults, then parameter overrides, then texts, all before the state is reset
	 * and the timers and player are created for this run.
	 */
	@Override
	public void internalOnTestStart(JSONObject testParams) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(testParams);
		OverrideTexts();
		m_bIsOnPauseCalledAfterTestDone = false;
		startPlay = false;
		m_bIsDisplayedMsg = false;
		// A new timer is needed here because the previous run's cleanup shut it down; it carries
		// the overall timeout below.
		timer = Executors.newSingleThreadScheduledExecutor();
		m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3", HeadsetTest.class.getSimpleName(), false);
		m_connectedHeadSet = false;
		m_testDisplayMessage = false;
		m_maxNumOfSpeakerTimes = 1;

		try {
			instruction1 = m_jsonTestParams.getString("testInstructions01");
		} catch (Exception e) {
			instruction1 = getString(R.string.headset_testinstructions1);
		}
		mTextStatus.setText(instruction1);

		try {
			instruction2 = m_jsonTestParams.getString("testInstructions02");
		} catch (Exception ex) {
			instruction2 = getString(R.string.headset_testinstructions2);
		}

		try {
			instruction3 = m_jsonTestParams.getString("testInstructions03");
		} catch (Exception ex) {
			instruction3 = getString(R.string.headset_testinstructions3);
		}

		try {
			// Falls back to a 60 s timeout when "timeout" is missing or not an int.
			timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		} catch (Exception e) {
			timer.schedule(testCancel, 60, TimeUnit.SECONDS);
		}

		try {
			m_timeToPlaySound = m_jsonTestParams.getInt("testParam02");
		} catch (Exception ex) {
			m_timeToPlaySound = 15000;
		}

		try {
			m_time_display_question = m_jsonTestParams.getInt("testParam03");
		} catch (Exception ex) {
			m_time_display_question = 10000;
		}
		try {
			volumeLevel = m_jsonTestParams.getInt("volumeLevel");
		} catch (JSONException ex) {
			volumeLevel = 100;
		}
		try {
			volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
		} catch (JSONException ex) {
			volumeIncrease = true;
		}
		// Mode, speakerphone and volume are read before being changed so cleanup can restore them;
		// the volume adjustment uses the same whole-percent arithmetic as the receiver.
		if (audioManager != null) {
			m_nStartMode = audioManager.getMode();
			m_bSpeakerOn = audioManager.isSpeakerphoneOn();

			m_bSettingsChanged = true;
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
			originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (volumeIncrease) {
				originalPercent = (originalVolume * 100) / maxLevel;
				if (originalPercent != volumeLevel) {
					double temp = (volumeLevel * maxLevel) / 100;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) temp, 0);
				}
			}
		}
		// Registered last so the receiver only fires after all state is ready. ACTION_HEADSET_PLUG
		// is a sticky broadcast, so an already-connected headset triggers onReceive right away.
		ctx.registerReceiver(m_headsetDetector, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();

		m_testTitleStr = getString(R.string.headset_test_header);
		m_testInsturcionsStr = getString(R.string.headset_test_instructions);
		m_testInstructions1 = getString(R.string.headset_testinstructions1);
		m_testInstructions2 = getString(R.string.headset_testinstructions2);
		m_testInstructions3 = getString(R.string.headset_testinstructions3);
		m_testAskTitle = getString(R.string.headset_test_askHeader);
		m_testDescriptionStr = getString(R.string.headset_test_description);

		m_testParam1 = 1;
		m_testParam2 = 15000;

		m_testTimeout = 60;  // Seconds
		m_alertTimeout = 10; // Seconds
		m_testParam3 = 10000;
		m_volumeLevel = 100;
		m_volumeIncrease = true;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject jsonTestParams) {
		super.OverrideTestDefaultParams(jsonTestParams);

		initTestKey("testInstructions01", jsonTestParams);
		initTestKey("testInstructions02", jsonTestParams);
		initTestKey("testInstructions03", jsonTestParams);
		initTestKey("testParam03", jsonTestParams);
	}

	public void OverrideTexts() {
		try {
			// This local header shadows the field. The fallback in the catch uses the field
			// assigned in onCreate, which points to the same view.
			TextView header = (TextView) findViewById(R.id.generic_text_header);
			String tHeader = m_jsonTestParams.getString("testTitle");
			header.setText(tHeader);
		} catch (Exception ex) {
			header.setText(m_testTitleStr);
			LogUtil.logError("[HeadsetTest] (OverrideTexts) Exception: " + ex);
		}
	}

	/**
	 * true starts playback: it creates a new playingTimer each time and schedules testTimer after
	 * the play time in whole seconds. false stops and releases the player and deletes the sound
	 * file; a released MediaPlayer cannot be started again, so a new one is only obtained in
	 * internalOnTestStart.
	 */
	private void speakerTest(final Context ctx, boolean isIncomingCall) {
		try {
			// Start / Stop playing the sound according to the headset connection
			if (isIncomingCall) {
				playingTimer = Executors.newSingleThreadScheduledExecutor();
				m_player.setLooping(true);
				m_player.start();
				playingTimer.schedule(testTimer, m_timeToPlaySound / 1000, TimeUnit.SECONDS);
				startPlay = true;
			} else {
				if (m_player != null) {
					m_player.stop();
					m_player.release();
				}
				m_ResourceLoader.DeleteSoundFile();
			}
		} catch (Exception ex) {
			LogUtil.logError(" [HeadsetTest] (SpeakerTest) testTimer exception: " + ex);
		}
	}
}
