package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

/**
 * Plays a sound through the loudspeaker (music stream, speakerphone on), then asks the user whether
 * they heard it, and reports PASS, FAIL, SKIPPED or ABORTED. Written like Earpiece.
 */
public class LoudSpeakerTest extends TestLibraryActivity implements DiagnosticsInterface {
    public int m_timeToPlaySound;
    public static Context ctx;
    public static ScheduledExecutorService stopSoundAndDisplayMsg;
    public static ScheduledExecutorService timer;
    public static ScheduledExecutorService alertTimer;
    public static ScheduledExecutorService startsound;
    public MediaPlayer m_player;
    public TextView header;
    public TextView mTextStatus;
    public int m_maxNumOfSpeakerTimes = 1;
    public AudioManager m_AudioManager;
    public boolean m_bSettingsChanged = false;
    public int m_nStartMode = 0;
    public boolean m_bSpeakerOn = false;
    public int originalVolume;

    private void DisplayTestMessage() {
        new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                try {
                    JSONArray arr = new JSONArray("[" +
                            "{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"}," +
                            "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}" +
                            "]");

                    // Button id 1 means the user heard the sound
                    ResponseCallback o = new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject reply) {
                            boolean fPass = false;
                            try {
                                fPass = Integer.parseInt(reply.getString("id")) == 1;
                            } catch (Exception e) {
                                LogUtil.logError("[LoudSpeakerTest] (DisplayTestMessage) Exception: " + e);
                            }
                            TestDone(fPass, false);
                        }
                    };

                    alertTimer = Executors.newSingleThreadScheduledExecutor();
                    alertTimer.schedule(testCancel, m_jsonTestParams.optInt("alertTimeout", 10), TimeUnit.SECONDS);

                    mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), String.format(m_jsonTestParams.getString("askDescription"), m_maxNumOfSpeakerTimes), "normal", arr, o, ctx);
                } catch (Exception ex) {
                    LogUtil.logError("[LoudSpeakerTest] (DisplayTestMessage) Exception: " + ex);
                    TestDone(false, false);
                }
            }
        });
    }

    private void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;

        if (timer != null)
            timer.shutdownNow();
        if (alertTimer != null)
            alertTimer.shutdownNow();
        if (stopSoundAndDisplayMsg != null)
            stopSoundAndDisplayMsg.shutdownNow();
        if (startsound != null)
            startsound.shutdownNow();

        speakerTest(false);

        // Only restore the settings once they have been captured at test start
        if (m_bSettingsChanged)
            m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    private void speakerTest(boolean bStart) {
        try {
            if (bStart) {
                m_player.start();
            } else {
                if (m_player != null) {
                    m_player.stop();
                    m_player.release();
                    m_player = null;
                }
                m_ResourceLoader.DeleteSoundFile();

                if (m_bSettingsChanged && m_AudioManager != null) {
                    m_AudioManager.setSpeakerphoneOn(m_bSpeakerOn);
                    m_AudioManager.setMode(m_nStartMode);
                }
            }
        } catch (Exception ex) {
            LogUtil.logError("[LoudSpeakerTest] (speakerTest) Exception: " + ex);
        }
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.loud_speaker_test_header);
        m_testInsturcionsStr = getString(R.string.loud_speaker_test_instructions);
        m_testAskTitle = getString(R.string.loud_speaker_test_askHeader);
        m_testDescriptionStr = getString(R.string.loud_speaker_test_description);
        m_testTimeout = 20;
        m_alertTimeout = 10;
        m_testParam2 = 8000;
        m_volumeLevel = 100;
        m_volumeIncrease = true;
    }

    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    public final Runnable displayMsgRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            speakerTest(false);
            // Only the alert timeout limits the user's answer from here on.
            timer.shutdownNow();
            DisplayTestMessage();
        }
    };

    public final Runnable startSoundRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            speakerTest(true);
            stopSoundAndDisplayMsg.schedule(displayMsgRunnable, m_timeToPlaySound, TimeUnit.MILLISECONDS);
        }
    };

    public final Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject testData) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testData);
        OverrideTexts();

        m_cancelMsg = "";
        m_bIsOnPauseCalledAfterTestDone = false;
        stopSoundAndDisplayMsg = Executors.newSingleThreadScheduledExecutor();
        timer = Executors.newSingleThreadScheduledExecutor();
        startsound = Executors.newSingleThreadScheduledExecutor();

        m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3", LoudSpeakerTest.class.getSimpleName(), Boolean.TRUE);

        // Save the mode, speakerphone and volume before changing them; cleanup restores them.
        m_nStartMode = m_AudioManager.getMode();
        m_bSpeakerOn = m_AudioManager.isSpeakerphoneOn();
        originalVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        m_bSettingsChanged = true;
        m_AudioManager.setMode(AudioManager.MODE_NORMAL);
        m_AudioManager.setSpeakerphoneOn(true);

        m_timeToPlaySound = m_jsonTestParams.optInt("testParam02", 8000);

        int volumeLevel;
        boolean volumeIncrease;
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
        if (volumeIncrease) {
            int maxLevel = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volumeLevel * maxLevel) / 100, 0);
        }

        timer.schedule(testCancel, m_jsonTestParams.optInt("timeout", 20), TimeUnit.SECONDS);
        startsound.schedule(startSoundRunnable, 0, TimeUnit.SECONDS);
    }

    @Override
    public void internalTestDone(boolean fBRes, boolean isTimout) {
        cleanup();
        if (fBRes) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(isTimout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView) findViewById(R.id.generic_text_header);
        Typeface face = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(face);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        m_AudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            ImageView icon = (ImageView) findViewById(R.id.generic_icon);
            ImageView image_full = (ImageView) findViewById(R.id.generic_image_full);
            SvgResource svg1 = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgResource svg2 = m_ResourceLoader.GetSVGResourceFromDevice("audiospeaker.svg");
            icon.setImageDrawable(svg1.createPictureDrawable());
            image_full.setImageDrawable(svg2.createPictureDrawable());
            icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            image_full.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[LoudSpeakerTest-onCreate] Exeption: " + e);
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
    public void onBackPressed() {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
}
