/*
 * Runs an earphone audio test: it waits for a headset with a microphone to be plugged in, records
 * from the microphone for a set time, plays the recording back, then asks the user whether they
 * heard it. internalOnTestStart reads settings from the test-action JSON, starts the overall
 * timeout and registers m_HeadsetDetector for headset plug broadcasts. The receiver starts a UI
 * countdown on timerUiThread and a worker thread that runs recordSound then playSound. Unplugging
 * the headset after recording has started opens the pass/fail dialog, which has its own timeout.
 * Every exit path (pass, fail, timeout, cancel, skip) runs cleanUp before reporting and finishing.
 */
package com.dortatix.diagnostics.AudioTests;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;
import lib.graphics.svg.SvgResource;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for testing audio by executing:
 * 1. setDeviceVolumeByPercent
 * 2. start recording
 * 3. play recorded audio sound
 * 4. return hardware check result of the activity run
 *
 */
public class EarphonesNew extends TestLibraryActivity {
    /**
     * Overall test timeout; alertDialog shuts it down so the answer dialog gets its own timer
     * instead. Static, so it is shared by every instance of this activity.
     */
    public static ScheduledExecutorService testMainTimeout;
    /**
     * Runs testTimeoutRunnable alertTimeout seconds after the answer dialog is shown; created only
     * in alertDialog and shut down in cleanUp.
     */
    public static ScheduledExecutorService alertTimer;
    /**
     * Set on the first plug of a headset with a microphone, so later plug broadcasts do not start
     * a second recording, and so an unplug is treated as the end of the run.
     */
    public boolean isRecordingStarted = false;

    /**
     * Single-thread scheduler for the countdown loop; it must exist before the receiver is
     * registered because the receiver schedules on it.
     */
    public ScheduledExecutorService timerUiThread = null;
    public TextView header;
    public TextView instructions;
    public TextView recordingTimerText;
    public Thread testThread;
    public AudioTrack track = null;
    public boolean bIsHeadsetPlugged = false;
    public boolean bIsHeadsetSupportsMic = false;
    /**
     * Holds seconds until internalOnTestStart multiplies it by 1000; from then on it is
     * milliseconds and is used by the countdown, the loop limit and recordSound.
     */
    public int m_timeToRecord = 10; // Recording and playing sound for 10 sec test duration should be 21 sec
    /**
     * Seconds the answer dialog waits before the test fails by timeout; defaults to 15.
     */
    public int alertTimeout;
    /**
     * Index of the next entry of testInstructions to show; every text change advances it by one.
     */
    public int instructionsIterator = 0;
    public String alertPassKey, alertFailKey, alertTitle, alertDescription;
    public ImageView earphonesImage;
    public ArrayList<String> testInstructions;
    /**
     * Target media volume as a percentage of the stream maximum, passed to
     * setDeviceVolumeByPercent.
     */
    public int volumeLevel = 100;
    /**
     * Media volume saved before it is raised, so cleanUp can put it back.
     */
    public int originalVolume;
    /**
     * When false, the volume is neither changed at start nor restored in cleanUp.
     */
    public boolean volumeIncrease;
    /**
     * Keeps the switch to the play image to a single time, although the countdown runs once a
     * second through the whole play phase; bIgnoreMultipleCalls2 does the same for the disconnect
     * image.
     */
    public boolean bIgnoreMultipleCalls = false;
    public boolean bIgnoreMultipleCalls2 = false;
    public boolean bIsTestCanceled = false;
    /**
     * Set when the headset is pulled out during the run; it hides the countdown and makes
     * playSound skip or stop filling its samples.
     */
    public boolean bIsUserRemovedTheHeadphones = false;
    public boolean bIsConnected = false;
    /**
     * Charger state (AC or USB) read in onCreate; compared with a later reading when the headset
     * is removed.
     */
    public boolean bIsConnectedOnStart = false;


    /**
     * Handles each headset plug broadcast and picks one of three cases: plugged with a microphone
     * starts the run once, plugged without a microphone only logs the intent extras, and an unplug
     * after the run started stops playback and opens the answer dialog.
     */
    public BroadcastReceiver m_HeadsetDetector = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The headset broadcast carries state 1 for plugged; a missing extra counts as
                // unplugged.
                bIsHeadsetPlugged = intent.getIntExtra("state", 0) == 1; // 1 - Plugged, 0 - unplugged
            } catch (Exception ex) {
                LogUtil.logDebugAlt("[EarphonesNew] (m_HeadsetDetector) Exception try to obtain headset state: " + ex);
            }

            try {
                // A headset without the microphone extra set to 1 cannot be recorded from, so it
                // falls into the logging case below.
                bIsHeadsetSupportsMic = intent.getIntExtra("microphone", 0) == 1; // 1 - microphone, 0 - No microphone
            } catch (Exception ex) {
                LogUtil.logDebugAlt("[EarphonesNew] (m_HeadsetDetector) Exception try to obtain headset microphone support: " + ex);
            }

            // Plugging a headset in again after an unplug does not restart the run, because
            // isRecordingStarted stays true.
            if (bIsHeadsetPlugged && bIsHeadsetSupportsMic) {
                if (!isRecordingStarted) {
                    isRecordingStarted = true;
                    changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Record.svg");
                    // Shows the second instruction and the record image; the first instruction was
                    // set by initTestTexts.
                    if (volumeIncrease)
                        setDeviceVolumeByPercent(context, volumeLevel); // increase max volume so the sound recorded and played clear
                    // Start time shared by the countdown, so the shown numbers follow the same
                    // clock as recordSound's own loop.
                    final long recordStart = System.currentTimeMillis();
                    // Scheduled with zero delay, so the loop starts at once on the scheduler's
                    // single thread and runs until its time limit or an interrupt.
                    timerUiThread.schedule(new Runnable() {
                        public void run() {
                            // Sets the priority of the scheduler thread that this runnable runs
                            // on.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                            while (true) {
                                long finalTimePassed = System.currentTimeMillis() - recordStart;
                                // With the default 10000 ms the loop ends after 21000 ms: record
                                // time, play time and one spare second for the final UI update.
                                if (finalTimePassed >= (m_timeToRecord * 2) + 1000 || Thread.currentThread().isInterrupted())
                                    break;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    LogUtil.logDebugAlt("[EarphonesNew] (m_HeadsetDetector) UiThread Exception: " + ex);
                                    // cleanUp sets this flag before shutdownNow interrupts this
                                    // thread, so an interrupt caused by cleanUp does not report a
                                    // second result; any other interrupt cancels the test.
                                    if (!m_bIsOnPauseCalledAfterTestDone) {
                                        bIsTestCanceled = true;
                                        internalOnTestCancel();
                                    }
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                // The loop sleeps before each update, so the first countdown text
                                // appears after about one second; the UI update runs on the main
                                // thread.
                                runOnUiThread(new MCERunnable(mThrowableHandler) {
                                    @Override
                                    public void mce_run() {
                                        // Picks the phase from elapsed ms: below m_timeToRecord is
                                        // recording, below twice that is playing, then the
                                        // disconnect step once. Recording shows seconds left, e.g.
                                        // 3000 ms elapsed of 10000 shows "Recording: 7".
                                        if (bIsUserRemovedTheHeadphones)
                                            recordingTimerText.setVisibility(View.GONE);
                                        else if (finalTimePassed < m_timeToRecord)
                                            recordingTimerText.setText("Recording: " + ((m_timeToRecord - finalTimePassed) / 1000));
                                        else if (finalTimePassed < (m_timeToRecord * 2)) {
                                            // Counts up through playback: at 12500 ms, (10000 -
                                            // 12500) / -1000 truncates to 2, plus 1 shows
                                            // "Playing: 3".
                                            recordingTimerText.setText("Playing: " + (((m_timeToRecord - finalTimePassed) / -1000) + 1));
                                            if (!bIgnoreMultipleCalls) {
                                                bIgnoreMultipleCalls = true;
                                                changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Play.svg");
                                            }

                                        } else if (!bIgnoreMultipleCalls2) {
                                            // Reached once after both phases end: hides the
                                            // countdown and tells the user to pull out the
                                            // headset, which the unplug branch below handles.
                                            bIgnoreMultipleCalls2 = true;
                                            recordingTimerText.setVisibility(View.GONE);
                                            changeSVGAndInstructions(earphonesImage, "HW_Audio_Earphones_Disconnect.svg");
                                        }
                                    }
                                });
                            }
                        }
                    }, 0, TimeUnit.SECONDS);

                    handleSoundRecordAndPlay();
                }
            } else if (bIsHeadsetPlugged && !bIsHeadsetSupportsMic) {
                // Microphone not supported,
                //parse intent extras for more info about the kind of headset
                LogUtil.logDebugAlt("[EarphonesNew] (m_HeadsetDetector) This accessory doesn't supports microphone! Intent info:");
                // Dumps every extra of the broadcast to help identify the headset type; the test
                // keeps waiting for a headset with a microphone.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        LogUtil.logDebugAlt("[EarphonesNew] (m_HeadsetDetector) " + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
                    }
                }
            } else if (isRecordingStarted) // user removed the headset while recording
            {

        		/*
                    recording stopped
        		 */
                bIsUserRemovedTheHeadphones = true;
        		// The unplug may arrive during recording or playback, so the worker thread is
        		// interrupted and any live AudioTrack is stopped and released before the dialog
        		// appears.
        		try {
                    if (testThread != null && testThread.isAlive())
                        testThread.interrupt();

                    // The charger check is done only when a track had been created; if the charger
                    // was connected at start and is now gone, the battery image is shown instead.
                    if (track != null) {
                        track.stop();
                        track.release();
                        track = null;

                        bIsConnected = isConnected(context);
                        if (bIsConnectedOnStart && !bIsConnected) {
                            changeSVGAndInstructions(earphonesImage, "batteryconnectac02.svg");
                        }
                    }

        			// Unregistered and set to null so no more plug broadcasts reach this run; the
        			// null check in cleanUp then skips a second unregister.
        			unregisterReceiver(m_HeadsetDetector);
        			m_HeadsetDetector = null;
        		} catch (Exception ex) {
        			LogUtil.logDebugAlt("[EarphonesNew] (m_HeadsetDetector) Exception while try to unregister receiver " + ex);
        		}

        		if (bIsConnectedOnStart && !bIsConnected) {
        			LogUtil.logDebugAlt("[EarphonesNew] (m_HeadsetDetector) waiting for device to be connected");

        		}

        		// Shown even if unregistering failed above, because the failure is only logged.
        		alertDialog();
            }
        }
    };

    // fails the test when a timeout is reached
    public final Runnable testTimeoutRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Reports FAIL with the timeout reason; both the overall timer and the dialog timer
            // run this.
            internalTestDone(false, true);
        }
    };


    /**
     * Alert dialog asking the user for the test result
     */
    private void alertDialog() {
        // The overall timeout stops here, so once the dialog is up only alertTimer can end the
        // test by timeout.
        if (testMainTimeout != null) {
            testMainTimeout.shutdownNow();
            testMainTimeout = null;
        }

        AlertDialog.Builder alert;
        // Below API 28 an explicit dialog theme is passed; newer versions use the activity's
        // default dialog theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            alert = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);  // for < API 28
        } else {
            alert = new AlertDialog.Builder(this);
        }
        alert.setTitle(alertTitle);
        alert.setMessage(alertDescription);
        // Yes reports PASS; if reporting throws, the test is reported as canceled instead.
        alert.setPositiveButton(alertPassKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    internalTestDone(true, false);
                } catch (Exception ex) {
                    LogUtil.logError("[EarphonesNew] Alert Yes button clicked Exception: " + ex);
                    dialog.dismiss();
                    bIsTestCanceled = true;
                    internalOnTestCancel();
                }
                dialog.dismiss(); //todo check why dismiss called each time
            }
        });

        alert.setNegativeButton(alertFailKey, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    internalTestDone(false, false);
                } catch (Exception ex) {
                    LogUtil.logError("[EarphonesNew] Alert No button clicked Exception: " + ex);
                    bIsTestCanceled = true;
                    dialog.dismiss();
                    internalOnTestCancel();
                }
                dialog.dismiss();
            }
        });

        try {
            AlertDialog alertDialog = alert.create();
            // Not cancelable, so the dialog can only close through Yes, No or the alertTimer
            // timeout.
            alertDialog.setCancelable(false);
            alertDialog.show();

            // Started only after show succeeds; if creating or showing the dialog throws, the test
            // is canceled at once.
            alertTimer = Executors.newSingleThreadScheduledExecutor();
            alertTimer.schedule(testTimeoutRunnable, alertTimeout, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LogUtil.logError("[EarphonesNew] Alert show Exception: " + ex);
            bIsTestCanceled = true;
            internalOnTestCancel();
        }
    }

    /**
     * Runs on the UI thread and shows the next instruction and the named SVG together in one try
     * block. If the instruction index is past the end of testInstructions, the exception is only
     * logged and the image is not changed either. Each call uses up one instruction, so the list
     * order must match the order of calls: start, record, play, disconnect and then the battery
     * step.
     */
    private void changeSVGAndInstructions(final ImageView imageView, final String fileName) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    LogUtil.logDebugAlt("[EarphonesNew] (changeSVGAndInstructions) fileName + " + fileName + " imageView + " + imageView);
                    //change text
                    instructions.setText(testInstructions.get(instructionsIterator++));

                    //change svg

                    SvgResource svg = m_ResourceLoader.GetSVGResourceFromDevice(fileName);
                    imageView.setImageDrawable(svg.createPictureDrawable());
                } catch (Exception ex) {
                    LogUtil.logDebugAlt("[EarphonesNew] (changeSVGAndInstructions) changeSVGImage and Instructions Exception " + ex);
                }
            }
        });
    }


    /**
     * Clean up of objects
     */
    private void cleanUp() {
        // Set first, so the interrupt sent by shutdownNow on timerUiThread below is not taken by
        // the countdown loop as a user cancel.
        m_bIsOnPauseCalledAfterTestDone = true;
        // Each resource is released and then nulled, so a second cleanUp call (for example a
        // cancel followed by a timeout) skips whatever is already gone.
        if (testMainTimeout != null) {
            testMainTimeout.shutdownNow();
            testMainTimeout = null;
        }

        if (alertTimer != null) {
            alertTimer.shutdownNow();
            alertTimer = null;
        }

        //stop timer count show in ui thread
        if (timerUiThread != null) {
            timerUiThread.shutdownNow();
            timerUiThread = null;
        }

        if (track != null) {
            try {
                track.stop();
                track.flush();
                track.release();
                track = null;
            } catch (Exception ex) {
                LogUtil.logDebugAlt("[EarphonesNew] Exception when trying to release track " + ex);
            }
        }

        // Restores the value saved in internalOnTestStart; if volumeIncrease was true but no
        // AudioManager was available, originalVolume stays 0.
        if (volumeIncrease) {
            try {
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            } catch (Exception ex) {
                LogUtil.logDebugAlt("[EarphonesNew] Exception when trying to change volume to the default " + ex);
            }
        }

        // Catches IllegalArgumentException, which unregisterReceiver throws for a receiver that is
        // not registered.
        try {
            if (m_HeadsetDetector != null)
                unregisterReceiver(m_HeadsetDetector);
        } catch (IllegalArgumentException ex) {
            LogUtil.logDebugAlt("[EarphonesNew] Exception when trying to unregister receiver " + ex);
        }

        // Interrupting does not stop recordSound's time-based loop, which only ends on its timer
        // or a read error.
        if (testThread != null && testThread.isAlive()) {
            try {
                testThread.interrupt();
                testThread = null;
            } catch (Exception ex) {
                LogUtil.logDebugAlt("[EarphonesNew] Exception when trying to interrupt thread " + ex);
            }
        }
    }

    /**
     * Run test with threads
     * & play recorded sound
     * Handle audio sound record And play
     */
    private void handleSoundRecordAndPlay() {
        // Recording and playback run in order on one worker thread: playSound starts only after
        // recordSound returns its samples.
        testThread = new Thread(new Runnable() {
            public void run() {
                playSound(recordSound(m_timeToRecord));
            }
        });


        // Raises the priority of the thread calling this method (the receiver's thread), not of
        // testThread; testThread gets the maximum Java priority on the next line.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        testThread.setPriority(Thread.MAX_PRIORITY);
        testThread.start();
    }


    private boolean hasMicrophonePermission() {
        // RECORD_AUDIO must already be granted; internalOnTestStart cancels the test when it is
        // not.
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Init test general UI texts
     */
    private void initTestTexts(JSONObject hwTestAction) {
        // Falls back to the built-in header string when the JSON has no testTitle.
        try {
            header.setText(hwTestAction.getString("testTitle"));
        } catch (Exception ex) {
            LogUtil.logDebugAlt("[EarphonesNew] failed to get testTitle setting default " + ex);
            header.setText(getString(R.string.Earphones3_test_header));
        }

        try {
            // Shows the first instruction and advances the index; if the JSON gave no
            // instructions, the built-in text is used and the index has still moved on to 1.
            instructions.setText(testInstructions.get(instructionsIterator++));
        } catch (Exception ex) {
            LogUtil.logDebugAlt("[EarphonesNew] failed to get testInstructions setting default " + ex);
            instructions.setText(getString(R.string.Earphones3_test_instructions));
        }
    }


    /**
     * convert volume percentage value to system volume
     */
    public static void setDeviceVolumeByPercent(Context paramContext, final int percent) {
        AudioManager audioManager = (AudioManager) paramContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;

        // Works in steps of the music stream: percent maps to a level between 0 and
        // getStreamMaxVolume.
        int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // E.g. max 15 and current 7 gives 46.67%; a target of 100 sets 100 * 15 / 100 = 15, a
        // target of 50 gives 7.5, truncated to 7.
        double originalPercent = (originalVolume * 100) / (double) maxLevel;
        double mNewLevel = 0;
        // Compares exact doubles, so the volume is set whenever the current level is not exactly
        // the requested percentage.
        if (originalPercent != percent) {
            mNewLevel = percent * (double) maxLevel;
            mNewLevel = mNewLevel / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mNewLevel, 0);
        }
        LogUtil.logDebugAlt("[EarphonesNew] originalVolume: " + originalVolume +
                " originalPercent: " + originalPercent +
                " maxLevel: " + maxLevel +
                " mNewLevel: " + (originalPercent != percent ? (int) mNewLevel : "Not Set"));
    }


    @Override
    public void internalOnTestCancel() {
        // Reports CANCELED when a code path set bIsTestCanceled and ABORTED otherwise, with
        // m_cancelMsg as the reason when it is not empty.
        cleanUp();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg.isEmpty() ? DiagnosticsResultBuilder.TEST_CANCELED_REASON : m_cancelMsg));
        finish();
    }


    @Override
    public void internalOnTestSkip() {
        // The flag is set here as well as inside cleanUp; cleanUp sets it on every exit path.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }


    /**
     * This function will override the default parameters values if they exist in the test action.
     *
     * @param hwTestAction test action data in JSONObject format
     */
    @Override
    public void internalOnTestStart(JSONObject hwTestAction) {
        // Base-class defaults come first so the JSON values can override them.
        InitTestDefaultParams(); // default initialization
        OverrideTestDefaultParams(hwTestAction); // override with the test action values

        // Scheduled before the permission check; the cancel path's cleanUp shuts it down again. A
        // missing or invalid timeout key falls back to 45 seconds.
        testMainTimeout = Executors.newSingleThreadScheduledExecutor();
        try {
            testMainTimeout.schedule(testTimeoutRunnable, hwTestAction.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception ex) {
            testMainTimeout.schedule(testTimeoutRunnable, 45, TimeUnit.SECONDS);
        }

        // Without the permission the test is canceled with a reason and the rest of setup is
        // skipped, so no receiver is registered.
        if (!hasMicrophonePermission()) {
            m_cancelMsg = "Missing Permission";
            internalOnTestCancel();
            return;

        }

        try {
            volumeLevel = hwTestAction.getInt("volumeLevel");
        } catch (JSONException ex) {
            volumeLevel = 100;
        }

        try {
            volumeIncrease = hwTestAction.getBoolean("volumeIncrease");
        } catch (JSONException ex) {
            volumeIncrease = true;
        }

        try {
            m_timeToRecord = hwTestAction.getInt("testParam01");
        } catch (JSONException ex) {
            m_timeToRecord = 10;
        }
        // Seconds become milliseconds here, e.g. the default 10 becomes 10000.
        m_timeToRecord = m_timeToRecord * 1000;

        try {
            alertTimeout = hwTestAction.getInt("alertTimeout");
        } catch (JSONException ex) {
            alertTimeout = 15;
        }

        try {
            alertPassKey = hwTestAction.getString("passKey");
        } catch (JSONException ex) {
            alertPassKey = "Yes";
        }

        try {
            alertFailKey = hwTestAction.getString("failKey");
        } catch (JSONException ex) {
            alertFailKey = "No";
        }

        try {
            alertTitle = hwTestAction.getString("askTitle");
        } catch (JSONException ex) {
            alertTitle = getString(R.string.earphones2_test_askHeader);
        }

        try {
            alertDescription = hwTestAction.getString("askDescription");
        } catch (JSONException ex) {
            alertDescription = getString(R.string.earphones_test_description);
        }

        testInstructions = new ArrayList<String>();
        // Reads testInstructions01 to testInstructions05 in order and stops at the first missing
        // key, so a gap drops every later entry; HTML line breaks become newlines.
        for (int i = 0; i < 5; i++) {
            try {
                testInstructions.add(hwTestAction.getString("testInstructions0" + (i + 1)).replaceAll("<br/>", "\n"));
            } catch (JSONException ex) {
                LogUtil.logDebugAlt("[EarphonesNew] failed to get test instructions index: " + (i + 1) + " Exception: " + ex);
                break;
            }
        }

        initTestTexts(hwTestAction);

        // The current volume is saved before it is raised, so cleanUp can put it back.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && volumeIncrease) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            setDeviceVolumeByPercent(EarphonesNew.this, volumeLevel);
        }
        // Created before registerReceiver, since the first plug broadcast can arrive as soon as
        // the receiver is registered and schedules on this executor.
        timerUiThread = Executors.newSingleThreadScheduledExecutor();
        registerReceiver(m_HeadsetDetector, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        m_bBlockOnPauseBackKeyPressed = true;
    }

    @Override
    public void internalTestDone(boolean bIsTestPassed, boolean bIsTestFailedDueToTimeout) {
        // Cleans up before reporting, so timers, audio and the receiver are stopped before finish.
        cleanUp();
        if (bIsTestPassed) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            // The reason order is: timeout, then a non-empty m_cancelMsg, then the generic failed
            // reason.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(
                    bIsTestFailedDueToTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : m_cancelMsg.isEmpty() ?
                            DiagnosticsResultBuilder.TEST_FAILED_REASON : m_cancelMsg));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = this.findViewById(R.id.generic_text_header);
        Typeface customFont = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(customFont);
        instructions = this.findViewById(R.id.generic_text_instructions);
        ImageView imageView = this.findViewById(R.id.generic_icon);
        earphonesImage = this.findViewById(R.id.generic_image_full);
        recordingTimerText = this.findViewById(R.id.generic_countdown_timer);
        recordingTimerText.setPadding(0, 0, 0, 70);
        recordingTimerText.setTextColor(Color.BLACK);
        recordingTimerText.setVisibility(View.VISIBLE);

        // Recorded before any test step, as the charger state the unplug branch compares against.
        bIsConnectedOnStart = isConnected(EarphonesNew.this);

        LogUtil.logError("[EarphonesNew]  bIsConnected + " + bIsConnected);
        // Set device audio icon
        try {
            SvgResource svg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            imageView.setImageDrawable(svg.createPictureDrawable());
        } catch (Exception ex) {
            LogUtil.logError("[EarphonesNew] (onCreate) Exception try to get icon audio " + ex);
        }

        // Set earphone image
        try {
            SvgResource svg = m_ResourceLoader.GetSVGResourceFromDevice("HW_Audio_Earphones_Connect.svg");
            earphonesImage.setImageDrawable(svg.createPictureDrawable());
        } catch (Exception ex) {
            LogUtil.logError("[EarphonesNew] (onCreate) Exception try to get earphone image " + ex);
        }
        // Both SVG images are drawn with software rendering.
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        earphonesImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // signal that the activity is ready
        mDiagnosticsProxy.ready();
    }


    ///// Sound functions

    /**
     * Play sound that was recorded by the microphone in the phone
     *
     * @param samples list of samples that represents the recorded sound.
     */
    public void playSound(Vector<Short> samples) {
        LogUtil.logDebugAlt("[EarphonesNew] (playSound) playSound shouldPlaySound: " + !bIsUserRemovedTheHeadphones);
        // Skips playback entirely when the headset was already removed during recording.
        if (!bIsUserRemovedTheHeadphones) {
            try {
                if (track != null) {
                    track.flush();
                    track.release();
                    track = null;
                }

                // 8000 Hz mono 16-bit, matching recordSound; the buffer is 2 bytes per sample,
                // e.g. 80000 samples gives 160000 bytes.
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        8000/*sample rate*/,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        samples.size() * 2,
                        AudioTrack.MODE_STREAM);
                //convert to primitive array
                short[] arr = new short[samples.size()];
                // Stops copying if the headset is pulled out; the rest of arr stays zero.
                for (int i = 0; i < samples.size() && !bIsUserRemovedTheHeadphones; i++) {
                    arr[i] = samples.get(i);
                }
                // In streaming mode, playback starts first and write then feeds all the samples to
                // the track. An exception while building or playing the track cancels the test.
                track.play();
                track.write(arr, 0, arr.length);

            } catch (Exception e) {
                LogUtil.logDebugAlt("[EarphonesNew] playSound Exception: " + e);
                bIsTestCanceled = true;
                internalOnTestCancel();
            }
        }
    }

    /**
     * record sound (voice) by microphone in the device
     *
     * @param recordTimeMs The time to record in milliSeconds
     * @return list of samples that represents the recorded sound.
     */
    @SuppressLint("MissingPermission")
    public Vector<Short> recordSound(int recordTimeMs) {
        LogUtil.logDebugAlt("[EarphonesNew] recordSound");

        // Returned even after an exception, holding whatever was read before the failure.
        Vector<Short> sdata = new Vector<>();
        AudioRecord ar = null;
        try {
            // Sample rate and format match the AudioTrack in playSound; the record buffer is ten
            // times the minimum size.
            int minSize = AudioRecord.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // Records from the CAMCORDER source.
            ar = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                    8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minSize * 10);

            // Reads 32 samples at a time; at 8000 Hz the default 10000 ms gives about 80000
            // samples.
            short[] buffer = new short[32];
            int audioStatus;

            long start = System.currentTimeMillis();
            ar.startRecording();

            audioStatus = 0;
            // The loop is timed by the wall clock; it ends early only if the previous read
            // returned an error code.
            while (System.currentTimeMillis() - start < recordTimeMs) {
                if (audioStatus == AudioRecord.ERROR_INVALID_OPERATION || audioStatus == AudioRecord.ERROR_BAD_VALUE) {
                    break;
                }
                audioStatus = ar.read(buffer, 0, buffer.length);

                // All 32 entries of buffer are appended each pass.
                for (short s : buffer) {
                    sdata.add(s);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[EarphonesNew] (recordSound) Exception: " + e);
            bIsTestCanceled = true;
            internalOnTestCancel();
        } finally {
            // The recorder is stopped and released on every exit, including after an exception.
            if (ar != null) {
                if (ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                    ar.stop();
                ar.release();
                ar = null;
            }
        }

        return sdata;
    }


    /**
     * Return device is charging
     *
     * @return Boolean
     */
    public boolean isConnected(Context context) {
        // Registering a null receiver returns the current sticky battery intent without
        // subscribing to it.
        Intent intent = context.registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Only AC or USB count as connected; a missing extra (-1) or any other plug type gives
        // false.
        boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        return isCharging;
    }
}
