/*
 * Records a fixed span of 16-bit mono PCM at 8 kHz from the chosen microphone into a shared
 * vector, plays it back, and then releases the audio resources. record() queues the capture task
 * and then the playback task on one single-thread executor, so playback starts only after the
 * blocking capture loop returns. The playback task posts the launch of a second activity to the
 * main thread, streams the samples through an AudioTrack, and schedules the teardown task on the
 * static stopPlaying executor. close() can also force teardown early. The recorder, the sample
 * vector and stopPlaying are static, so every instance shares them.
 */
package com.dortatix.diagnostics.AudioTests.AudioUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.diagnostics.DiagnosticsTestThrowableHandler;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.TestLibraryActivity;

import app.logging.LogUtil;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioRecorder {
    public boolean m_bIsPlaying;
    public boolean m_isTestCanceled;
    public boolean m_bIsRecording;
    /**
     * Capture length in milliseconds. The constructor replaces the 15000 default only with a
     * positive value, and the same value sets the delay before teardown.
     */
    public long m_uTimeToRecord = 15000;
    public final ScheduledExecutorService recordThread;
    /**
     * Static and reassigned by every constructor, so close() and Play() use the executor of the
     * most recently built instance.
     */
    public static ScheduledExecutorService stopPlaying;
    public AudioTrack track;
    public short[] buffer;
    public final Activity m_ctx;
    public final Class<?> m_activityToStart;
    public final String m_InstructionsSecondActivity;
    public final String m_skipButtonTextSecondActivity;
    public final String m_headerSecondActivity;
    public static AudioRecord recorder;
    public final boolean m_bShowBottomToolbar;
    public final int m_micToUse;
    public static Vector<Short> m_vecRecorded;
    public DiagnosticsTestThrowableHandler mThrowableHandler;
    public Runnable m_onFinishRunnable;
    /**
     * Minimum AudioRecord buffer size in bytes for 8000 Hz mono 16-bit input; the recorder is
     * given ten times this.
     */
    public final int N = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);




    /**
     * Runs first on recordThread. That executor has a single thread, so m_sendRecordDone, queued
     * after this task, waits until capture returns.
     */
    public final Runnable m_recordRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            recordSound();
        }
    };

    /**
     * The activity launch goes through the main looper, while Play() stays on the recording
     * thread, where its streaming write can block without holding up the UI.
     */
    public final Runnable m_sendRecordDone = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            new Handler(m_ctx.getMainLooper()).post(new MCERunnable(mThrowableHandler) {
                @Override
                public void mce_run() {
                    startSecondActivity(m_activityToStart);
                }
            });
            Play();
        }
    };

    /**
     * Teardown shared by the delayed schedule in Play() and the direct call in close(). It
     * releases the capture side first, then the playback side, and then notifies the finish
     * callback.
     */
    public final Runnable stopPlayingRunnable = new MCERunnable(mThrowableHandler) {

        @Override
        public void mce_run() {
            //Stop recording
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }

            if (m_vecRecorded != null) {
                m_vecRecorded.clear();
                m_vecRecorded = null;
            }

            if (m_bIsPlaying) {
                track.stop();
            }

            if (track != null) {
                track.flush();
                track.release();
                track = null;
            }

            // The callback is skipped when close(true) has marked the test canceled. It is posted
            // to the main looper because teardown runs on the stopPlaying thread or on the caller
            // of close().
            if ((m_onFinishRunnable != null) && (!m_isTestCanceled)) {
                try {

                    Handler UIHandler = new Handler(Looper.getMainLooper());
                    UIHandler.post(new MCERunnable(mThrowableHandler) {
                        @Override
                        public void mce_run() {
                            m_onFinishRunnable.run();
                        }
                    });

                } catch (Exception e) {
                    LogUtil.logError("[AudioRecorder] (stopPlayingRunnable) Exception: " + e);
                }
            }
        }
    };


    @SuppressLint("MissingPermission")
    private void recordSound() {
        // Without RECORD_AUDIO the method returns before creating m_vecRecorded. On a first run
        // the vector then stays null, and Play() takes its branch that only schedules teardown.
        if (androidx.core.content.ContextCompat.checkSelfPermission(m_ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            LogUtil.logError("[AudioRecorder] (recordSound) Missing record audio permission. ignoring");
            return;
        }
        if (m_vecRecorded == null) {
            m_vecRecorded = new Vector<Short>();
        }
        int status = 0;
        try {
            if (recorder != null) {
                recorder = null;
            }

            // The capture buffer is N * 10 bytes, and the source is MIC or CAMCORDER as picked in
            // the constructor.
            recorder = new AudioRecord(m_micToUse, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, N * 10);
            long start = System.currentTimeMillis();
            recorder.startRecording();

            // Ends after m_uTimeToRecord ms, or once read returns ERROR_INVALID_OPERATION or
            // ERROR_BAD_VALUE. At 8000 samples per second, the default 15000 ms yields roughly
            // 120000 samples.
            while ((System.currentTimeMillis() - start < m_uTimeToRecord) && (status != AudioRecord.ERROR_INVALID_OPERATION) && (status != AudioRecord.ERROR_BAD_VALUE)) {
                short buffer[] = new short[32];
                int audioStatus = recorder.read(buffer, 0, buffer.length);
                status = audioStatus;
                // All 32 entries of each chunk are appended to the shared vector in read order.
                for (int i = 0; i < buffer.length; i++) {
                    short audioSample = buffer[i];
                    m_vecRecorded.add(audioSample);
                }
            }

            m_bIsRecording = false;

        } catch (Exception e) {
            LogUtil.logError("[AudioRecorder] (recordSound) Exception: " + e);

        } finally {
            m_bIsRecording = false;
        }
    }

    /**
     * A true bUseFMic selects MediaRecorder MIC and false selects CAMCORDER. A null skipButtonText
     * leaves that extra out of the second activity's intent.
     */
    public AudioRecorder(long uTimeToRecord, boolean bUseFMic, Activity context, Class<?> activityToStart, String headerSecondActivity, String InstructionsSecondActivity, DiagnosticsTestThrowableHandler throwableHandler, boolean bShowBottomToolbar, String skipButtonTextSecondActivity) {
        track = null;
        mThrowableHandler = throwableHandler;
        m_InstructionsSecondActivity = InstructionsSecondActivity;
        m_skipButtonTextSecondActivity = skipButtonTextSecondActivity; // (null for no skip - default behaive)
        m_headerSecondActivity = headerSecondActivity;
        m_ctx = context;
        m_bIsPlaying = false;
        m_isTestCanceled = false;
        m_bShowBottomToolbar = bShowBottomToolbar;
        stopPlaying = Executors.newSingleThreadScheduledExecutor();
        m_activityToStart = activityToStart;
        recordThread = Executors.newSingleThreadScheduledExecutor();
        m_micToUse = (bUseFMic ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER);

        if (uTimeToRecord > 0) {
            m_uTimeToRecord = uTimeToRecord; // Override the default audio recording length (15 sec) only if it has valid value
        }

        // Raises the priority of the thread that calls the constructor, not of the executor
        // threads that capture and play.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    /**
     * Passes header, instructions, the toolbar flag and the optional skip text as extras, and sets
     * static flags on MicrophoneTest and TestLibraryActivity before starting the activity.
     */
    private void startSecondActivity(Class<?> activityToStart) {
        Intent nextIntent = new Intent(m_ctx, activityToStart);
        nextIntent.putExtra("header", m_headerSecondActivity);
        nextIntent.putExtra("instructions", m_InstructionsSecondActivity);
        nextIntent.putExtra("showBottomToolbar", m_bShowBottomToolbar);
        if (m_skipButtonTextSecondActivity != null) {
            nextIntent.putExtra("skipButtonText", m_skipButtonTextSecondActivity);
        }

        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MicrophoneTest.bIsSecondActivityOpened = true;
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
        TestLibraryActivity.m_screenLock = false;
        m_ctx.startActivity(nextIntent);
    }

    public void Play() {

        if (m_vecRecorded == null) {
            // Teardown is still scheduled here so the finish callback runs even when nothing was
            // captured.
            stopPlaying.schedule(stopPlayingRunnable, (m_uTimeToRecord + 1500), TimeUnit.MILLISECONDS);
            return;
        }

        if (track == null) {
            // The track buffer holds the whole recording at 2 bytes per sample; for example,
            // 120000 samples give 240000 bytes.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, m_vecRecorded.size() * 2, AudioTrack.MODE_STREAM);
        }

        if (buffer != null)
            buffer = null;

        this.buffer = new short[m_vecRecorded.size()];
        for (int i = 0; i < m_vecRecorded.size(); i++) {
            buffer[i] = m_vecRecorded.get(i);
        }

        m_bIsPlaying = true;

        track.play();

        // Teardown fires m_uTimeToRecord + 1500 ms after playback starts, for example 16500 ms for
        // the default capture. It is scheduled before the write because the streaming write blocks
        // until the samples are queued.
        stopPlaying.schedule(stopPlayingRunnable, (m_uTimeToRecord + 1500), TimeUnit.MILLISECONDS);
        track.write(buffer, 0, buffer.length);
    }

    public boolean isPlaying() {
        return m_bIsPlaying;
    }

    public boolean isRecording() {
        return m_bIsRecording;
    }

    public void stop() {
        recordThread.shutdownNow();
    }

    /**
     * Shutting down stopPlaying keeps a pending teardown from running later. The cancel flag that
     * gates the finish callback is stored first, then teardown runs at once on the caller's
     * thread.
     */
    public void close(boolean iscanceled) {
        stopPlaying.shutdownNow();
        m_isTestCanceled = iscanceled;
        stopPlayingRunnable.run();
    }

    public void onFinish(Runnable runnble) {
        this.m_onFinishRunnable = runnble;
    }

    /**
     * Both tasks go to the same single-thread executor at zero delay, so capture completes before
     * the playback task begins.
     */
    public void record() {
        recordThread.schedule(m_recordRunnable, 0, TimeUnit.SECONDS);
        recordThread.schedule(m_sendRecordDone, 0, TimeUnit.SECONDS);
    }

}
