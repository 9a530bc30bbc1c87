package com.dortatix.framework.services.audio.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import app.bridge.Promise;
import app.logging.LogUtil;

/**
 * Plays a sine tone of the given frequency (Hz) for the given duration (ms) on one audio stream,
 * then settles the promise with null. stop() ends the tone early and leaves the promise to the caller.
 */
public class ToneHandler {

    private final Context mContext;
    private final Promise mPromise;
    private final int mFrequency;
    private final int mDuration;
    private final int mSampleRate;
    private final int mStreamType;
    private volatile boolean mStopped = false;
    private AudioTrack mTrack;

    public ToneHandler(Context context, boolean playNow, Promise promise, int frequency, int duration, int sampleRate, int streamType) {
        mContext = context;
        mPromise = promise;
        mFrequency = frequency;
        mDuration = duration;
        mSampleRate = sampleRate;
        mStreamType = streamType;
        if (playNow) {
            play();
        }
    }

    public void play() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int samples = (int) ((long) mSampleRate * mDuration / 1000);
                    short[] tone = new short[Math.max(samples, 0)];
                    for (int i = 0; i < tone.length; i++) {
                        tone[i] = (short) (Math.sin(2 * Math.PI * i * mFrequency / mSampleRate) * Short.MAX_VALUE);
                    }
                    int bufferSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    synchronized (ToneHandler.this) {
                        if (mStopped) {
                            return;
                        }
                        mTrack = new AudioTrack(mStreamType, mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 2), AudioTrack.MODE_STREAM);
                        mTrack.play();
                    }
                    int chunk = Math.max(mSampleRate / 10, 1);
                    for (int offset = 0; offset < tone.length && !mStopped; offset += chunk) {
                        mTrack.write(tone, offset, Math.min(chunk, tone.length - offset));
                    }
                    stopTrack();
                    if (!mStopped) {
                        mPromise.succeed(null);
                    }
                } catch (Exception e) {
                    LogUtil.logError("[ToneHandler] (play) Exception " + e);
                    stopTrack();
                    if (!mStopped) {
                        mPromise.fail(null);
                    }
                }
            }
        }).start();
    }

    public void stop() {
        mStopped = true;
        stopTrack();
    }

    private synchronized void stopTrack() {
        if (mTrack != null) {
            try {
                mTrack.stop();
            } catch (IllegalStateException ignored) {
            }
            mTrack.release();
            mTrack = null;
        }
    }
}
