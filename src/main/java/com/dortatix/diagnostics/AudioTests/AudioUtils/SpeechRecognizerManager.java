package com.dortatix.diagnostics.AudioTests.AudioUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.logging.LogUtil;

import java.util.ArrayList;

/**
 * Starts listening as soon as it is constructed, asks for one en_US result and restarts after
 * every result. Construction must happen on the main thread, or startListening does nothing.
 */
public class SpeechRecognizerManager {

	// ------------------------------------------------------- //
	// member data

	public SpeechRecognizer mSpeechRecognizer;
	public Intent mSpeechRecognizerIntent;
	public boolean mIsListening;
	/**
	 * Only stored and reported; nothing here touches the microphone.
	 */
	public boolean mMute = true;
	public onResultsReady mListener;
	// ------------------------------------------------------- //
	// interface

	/**
	 * The callback interface
	 */
	public interface onResultsReady {
		/**
		 * called when the listening was successful and the list of results is ready
		 * 
		 * @param results
		 *            - string list of results
		 */
		public void onResults(ArrayList<String> results);

		/**
		 * called when an error occurs
		 * 
		 * @param errorNum
		 *            - error number (according to {@link SpeechRecognizer})
		 */
		public void onError(int errorNum);
	}

	public class SpeechRecognitionListener implements RecognitionListener {

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public synchronized void onError(int errorCode) {
			// Errors are passed on but do not restart listening; only onResults calls listenAgain.
			mListener.onError(errorCode);
			LogUtil.logDebug("error = " + errorCode);
		}

		@Override
		public void onEvent(int arg0, Bundle arg1) {
		}

		@Override
		public void onPartialResults(Bundle arg0) {
		}

		@Override
		public void onReadyForSpeech(Bundle arg0) {
		}

		@Override
		public void onResults(Bundle results) {

			if (results != null && mListener != null) {
				mListener.onResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
			}
			// get new results
			listenAgain();
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}

	}

	// ------------------------------------------------------- //
	// constructor

	public SpeechRecognizerManager(Context context, onResultsReady listener) {
		try {
			mListener = listener;
		} catch (ClassCastException e) {
			LogUtil.logError("[SpeechRecognizerManager] Exception: " + e);
		}

		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
		mSpeechRecognizer.setRecognitionListener(new SpeechRecognitionListener());

		mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en_US");
		mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, "en_US");
		startListening();
	}

	// ------------------------------------------------------- //
	// private helpers

	// --------------------------------------- //
	// checkIsCalledFromMainThread
	// --------------------------------------- //

	/**
	 * checks whether the current thread is the main thread
	 * 
	 * @return true if called from the main thread
	 */
	public static boolean checkIsCalledFromMainThread() {

		Looper looper = Looper.myLooper();
		Looper mainLooper = Looper.getMainLooper();
		boolean isCalledFromMainThread = (looper == mainLooper);

		return isCalledFromMainThread;
	}

	// ------------------------------------------------------- //
	// public methods

	private void startListening() {

		// The flag blocks a second start. Called off the main thread, this does nothing and
		// mIsListening stays false.
		if (mIsListening == false && checkIsCalledFromMainThread()) {

			mIsListening = true;
			mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
		}
	}

	/**
	 * turn off the listening mechanism including the transmission service
	 */
	public void destroy() {
		LogUtil.logError("[SpeechRecognizerManager] (destroy) checkIsCalledFromMainThread " + checkIsCalledFromMainThread());
		// The flag is cleared even off the main thread, where the recognizer is kept. A later
		// listenAgain then does nothing.
		mIsListening = false;
		if (mSpeechRecognizer != null && checkIsCalledFromMainThread()) {
			mSpeechRecognizer.stopListening();
			mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
	}

	/**
	 * @return is the microphone on mute
	 */
	public boolean isInMuteMode() {
		return mMute;
	}

	public boolean isListening() {
		return mIsListening;
	}

	public boolean isSpeechRecognizerAvailable(Context context) {

		boolean isAvailable = SpeechRecognizer.isRecognitionAvailable(context);
		return isAvailable;
	}

	/**
	 * listening again to new incoming sound
	 */

	public void listenAgain() {

		if (mIsListening && checkIsCalledFromMainThread()) {

			// The flag is cleared first so that startListening's guard lets the restart through.
			mIsListening = false;
			mSpeechRecognizer.cancel();
			startListening();
		}
	}

	/**
	 * mute or unmute the microphone
	 * 
	 * @param isMute
	 *            - if mute = true
	 */
	public void mute(boolean isMute) {
		mMute = isMute;
	}
}
