/*
 * Runs an interactive earpiece test: it checks for a built-in earpiece, switches audio to
 * communication mode with the speakerphone off, plays a bundled clip, then asks the user whether
 * they heard it and reports the result through mDiagnosticsProxy. internalOnTestStart drives three
 * single-thread scheduled executors. startsound plays the clip at once, and stopSoundAndDisplayMsg
 * stops it after the configured play time and posts the question to the main thread. timer and
 * alertTimer fire testCancel as the overall timeout and the answer timeout. internalTestDone,
 * internalOnTestCancel and internalOnTestSkip each call cleanup, which stops the timers and
 * restores the saved audio mode, speakerphone state and music volume.
 */
package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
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
import android.widget.TextView;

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

public class Earpiece extends TestLibraryActivity implements DiagnosticsInterface {
    /**
     * Play time in milliseconds; it is scheduled in whole seconds, so 1500 becomes 1 second.
     */
    public int m_timeToPlaySound;
    /**
     * Set in onCreate; isTablet and the askUser call read it, so they need onCreate to have run
     * first.
     */
    public static Context ctx;
    /**
     * These executors are static, so they are shared across instances; internalOnTestStart creates
     * fresh ones on each run.
     */
    public static ScheduledExecutorService stopSoundAndDisplayMsg;
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService alertTimer;

    public static ScheduledExecutorService startsound;
    public MediaPlayer m_player;
    public TextView header;
    public final int m_timeToSpeakerTesting = 0;
    /**
     * The number passed into the askDescription format string.
     */
    public int m_maxNumOfSpeakerTimes;
    public AudioManager m_AudioManager;
    /**
     * Becomes true only after internalOnTestStart has saved the mode and speakerphone state. It
     * gates every restore, so the no-earpiece cancel path leaves the audio settings untouched.
     */
    public boolean m_bSettingsChanged = false;
    public int m_nStartMode = 0;
    public boolean m_bSpeakerOn = false;
    /**
     * Selects CANCELED rather than ABORTED in internalOnTestCancel; only the missing-earpiece path
     * sets it.
     */
    public boolean bIsTestCanceled = false;
    public TextView mTextStatus;

    public int originalVolume;
    /**
     * Holds a whole number, because it is computed with integer division before being widened to
     * double.
     */
    public double originalPercent;
    public int volumeLevel;
    public int maxLevel;
    public boolean volumeIncrease;

    private void DisplayTestMessage(boolean fBRes) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                // Only a true argument asks the user; false posts a runnable that does nothing.
                if (fBRes) {
                    try {
                        // The passKey and failKey values are spliced in unquoted, so each must
                        // itself be a valid JSON value such as a quoted string. Otherwise the
                        // parse throws and the catch fails the test.
                        JSONArray arr = new JSONArray("[" +
                                "{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"}," +
                                "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}" +
                                "]");

                        // Button id 1 means the user heard the sound
                        ResponseCallback o = new ResponseCallback() {
                            @Override
                            public void onResponse(JSONObject reply) {
                                final int btnVal;

                                try {
                                    // A missing or non-numeric id counts as a failure rather than
                                    // a crash.
                                    btnVal = Integer.parseInt(reply.getString("id"));
                                } catch (Exception e) {
                                    TestDone(false, false);
                                    return;
                                }

                                // Only button id 1 passes; every other id fails.
                                boolean fPass = (btnVal == 1);

                                TestDone(fPass, false);
                            }
                        };

                        // Created only once the question is asked, which is why cleanup
                        // null-checks it. An unanswered prompt ends as a timeout failure after
                        // alertTimeout seconds.
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testCancel, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);

                        // askDescription is used as a format string, with m_maxNumOfSpeakerTimes
                        // as its argument.
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfSpeakerTimes), "normal", arr, o, ctx);

                    } catch (Exception ex) {
                        LogUtil.logError("[Earpiece] (DisplayTestMessage) Exception: " + ex);
                        TestDone(false, false);
                    }
                }
            }
        });
    }

    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;

        // shutdownNow drops the pending testCancel and displayMsgRunnable, so neither fires after
        // a result is reported. startsound is not shut down here; its only task runs with zero
        // delay.
        if (timer != null)
            timer.shutdownNow();

        if (alertTimer != null)
            alertTimer.shutdownNow();

        if (stopSoundAndDisplayMsg != null)
            stopSoundAndDisplayMsg.shutdownNow();

        // Stops and releases the player, deletes the sound file and restores mode and speakerphone
        // if they were changed.
        earpieceTest(false);

        // Only restore the volume once it has been captured at test start
        if (m_bSettingsChanged)
            m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    private void earpieceTest(boolean bStart) {
        // One try covers the whole stop sequence, so an exception from stop or release skips the
        // file deletion and restore for that call and is only logged.
        try {

            if (bStart) {
                m_player.start();
            } else {
                // m_player is still null when the no-earpiece path cancels before the player is
                // loaded.
                if (m_player != null) {
                    m_player.stop();
                    m_player.release();
                }

                m_ResourceLoader.DeleteSoundFile();


                // The speakerphone is restored before the mode, using the values captured in
                // internalOnTestStart.
                if (m_bSettingsChanged && m_AudioManager != null) {
                    //restore back the values
                    m_AudioManager.setSpeakerphoneOn(m_bSpeakerOn);
                    m_AudioManager.setMode(m_nStartMode);
                }
            }
        } catch (Exception ex) {
            LogUtil.logError("[Earpiece] (EarpieceTest) Exception: " + ex);
        }
    }


    @Override
    public void InitTestDefaultParams() {
        // These defaults are set before internalOnTestStart applies OverrideTestDefaultParams over
        // them.
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.earpiece_test_header);
        m_testInsturcionsStr = getString(R.string.earpiece_test_instructions);
        m_testAskTitle = getString(R.string.earpiece_test_ask_title);
        m_testDescriptionStr = getString(R.string.earpiece_test_ask_instruction);
        m_testTimeout = 20;
        m_alertTimeout = 10;
        m_testParam2 = 15000;
        m_volumeLevel = 100;
        m_volumeIncrease = true;
    }

    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));

        } catch (Exception e) {
            // If either key is missing, the fallback fills only views that are still empty. A
            // title already set from JSON survives when only testInstructions is absent.
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    public boolean hasEarpiece() {
        // getDevices needs API 23. Older devices are assumed to have an earpiece.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//only on android 6 or higher
            AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null) {
                for (AudioDeviceInfo device : devices) {
                    // Returns on the first built-in earpiece; a device list without one yields
                    // false.
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                        return true;
                }
            }
        } else {//legacy
            return true;
        }
        return false;
    }

    public final Runnable displayMsgRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Stops the clip and restores the audio routing before the question appears.
            earpieceTest(false);
            // Cancels the overall timeout, so from here only alertTimeout limits how long the user
            // may take to answer.
            timer.shutdownNow();
            DisplayTestMessage(true);
        }
    };

    public final Runnable startSoundRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            earpieceTest(true);
            // Integer division: the default 8000 ms gives 8 seconds.
            stopSoundAndDisplayMsg.schedule(displayMsgRunnable, m_timeToPlaySound / 1000, TimeUnit.SECONDS);
        }
    };

    public final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // The second argument marks this failure as a timeout.
            TestDone(false, true);
        }
    };


    @Override
    public void internalOnTestCancel() {
        // Cleanup runs first so no timer can fire after the result has been sent.
        cleanup();

        // Tell the sandbox that the test has been canceled
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        // Quit this activity
        finish();
    }

    /**
     * Tell the sandbox that the test has been skipped
     */
    @Override
    public void internalOnTestSkip() {
        cleanup();

        // Tell the sandbox that the test has been skipped
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        // Quit this activity
        finish();
    }

    /**
     * Handle the "startTest" notification
     */
    @Override
    public void internalOnTestStart(JSONObject testData) {
        // Bails out before any audio settings change, so m_bSettingsChanged stays false and
        // cleanup restores nothing.
        if (false == hasEarpiece()) {
            m_cancelMsg = "hardware Isn't Available";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }

        // Defaults first, then the sandbox's testData overrides them, then the texts are read from
        // the merged parameters.
        InitTestDefaultParams();

        OverrideTestDefaultParams(testData);

        OverrideTexts();

        // Cleared so a later cancel reports an empty reason unless the back key sets one.
        m_cancelMsg = "";

        // New executors are needed because cleanup in a previous run shut the old ones down.
        stopSoundAndDisplayMsg = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        startsound = Executors.newSingleThreadScheduledExecutor();

        m_bIsOnPauseCalledAfterTestDone = false;

        // Both layouts use one repetition.
        if (isTablet()) {
            m_maxNumOfSpeakerTimes = 1;
        } else {
            m_maxNumOfSpeakerTimes = 1;
        }

        m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3", Earpiece.class.getSimpleName(), Boolean.FALSE);

        // setAudioStreamType is applied only below API 26.
        if (android.os.Build.VERSION.SDK_INT < 26) {
            try {
                m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                LogUtil.logError("[Earpiece-internalOnTestStart] Exception: " + e);
            }
        }

        // The current mode and speakerphone state are saved before being overwritten, for
        // earpieceTest(false) to restore.
        m_nStartMode = m_AudioManager.getMode();
        m_bSpeakerOn = m_AudioManager.isSpeakerphoneOn();
        m_bSettingsChanged = true;
        // Reset audio manager settings
        m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        m_AudioManager.setSpeakerphoneOn(false);

        try {
            // Falls back to 8000 ms when testParam02 is missing or not an int.
            m_timeToPlaySound = m_jsonTestParams.getInt("testParam02");
        } catch (Exception e) {
            m_timeToPlaySound = 8000;
        }

        try {
            volumeLevel = m_jsonTestParams.getInt("volumeLevel");
        } catch (JSONException e) {
            volumeLevel = 100;
        }

        try {
            volumeIncrease = m_jsonTestParams.getBoolean("volumeIncrease");
        } catch (JSONException e) {
            volumeIncrease = true;
        }

        // If timeout is missing, the overall limit falls back to 20 seconds; the clip is started
        // in both branches.
        try {
            timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
            startsound.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
        } catch (Exception ex) {
            timer.schedule(testCancel, 20, TimeUnit.SECONDS);
            startsound.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
        }

        if (m_AudioManager != null) {
            // Saved here and written back in cleanup.
            originalVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxLevel = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volumeIncrease) {
                // Example: volume 7 of 15 gives 700/15 = 46. A volumeLevel of 100 differs from
                // that, so the new volume is 100*15/100 = 15; a volumeLevel of 50 gives 750/100 =
                // 7.
                originalPercent = (originalVolume * 100) / maxLevel;
                if (originalPercent != (double) volumeLevel) {
                    double newVolumePercentage = (volumeLevel * maxLevel) / 100;
                    int newVolume = (int) newVolumePercentage;
                    m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                }
            }
        }

    }

    /**
     * Report back to the sandbox that the test is done and it's results
     *
     * @param fBRes    - true if the test has passed, otherwise false
     * @param isTimout - true if this is cancelled via timeout
     */
    @Override
    public void internalTestDone(boolean fBRes, boolean isTimout) {
        // Cleanup runs first so no timer can fire after the result is reported.
        cleanup();

        // Tell the sandbox the test result
        if (fBRes) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            // A failure reports the timeout reason when testCancel triggered it, and the plain
            // failure reason otherwise.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(isTimout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }

        // Quit this activity
        finish();
    }

    public boolean isTablet() {
        // Both LARGE and XLARGE screen sizes count as a tablet; the configuration is read through
        // the static ctx.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView) findViewById(R.id.generic_text_header);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        // Must be obtained before internalOnTestStart, which reads and changes the audio mode
        // through it.
        m_AudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A missing or failing SVG is only logged, so the test still runs without icons.
        try {
            ImageView animied_icon = (ImageView) findViewById(R.id.generic_icon);
            ImageView image_full = (ImageView) findViewById(R.id.generic_image_full);

            SvgResource svg1 = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgResource svg2 = m_ResourceLoader.GetSVGResourceFromDevice("audiospeaker.svg");

            animied_icon.setImageDrawable(svg1.createPictureDrawable());
            image_full.setImageDrawable(svg2.createPictureDrawable());
            animied_icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            image_full.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[Earpiece-onCreate] Exeption: " + e);
        }
        ctx = this;


        // Signals readiness only after views, audio manager and ctx are set.
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, and item selection is likewise consumed without
        // action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // bIsTestCanceled stays false on this path, so internalOnTestCancel reports ABORTED with
        // this reason.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
}
