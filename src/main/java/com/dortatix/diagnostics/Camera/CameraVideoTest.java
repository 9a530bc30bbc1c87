package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import androidx.core.content.ContextCompat;
import app.logging.LogUtil;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video test on Camera1 (API 23 and below): preview, record on the user's tap until the next tap,
 * play the recording back and ask the user. cameraType: 0 rear, 1 front (Camera1 facing).
 * CameraVideoTest2 keeps this flow and replaces the camera part with Camera2.
 */
@SuppressWarnings("deprecation")
public class CameraVideoTest extends TestLibraryActivity implements DiagnosticsInterface
{
	public Context					mContext			= null;
	public Camera					mCamera				= null;
	public MediaRecorder			mMediaRecorder		= null;
	public SurfaceView				mPreview			= null;
	public VideoView				mVideoView			= null;
	public Button					btnRecord			= null;
	public TextView					mRecordingTimer		= null;
	public File						mVideoFile			= null;
	public int						mCameraType			= 0;
	public int						mRecordedSeconds	= 0;
	public boolean					mbRecording			= false;
	public boolean					mbRecorded			= false;
	public boolean					mbFinishedCleanup	= false;
	public Toast					mToast				= null;
	public final Handler			mHandler			= new Handler(Looper.getMainLooper());
	public static ScheduledExecutorService mAlertTimeoutTimer	= null;
	public static ScheduledExecutorService mTimeoutTimer		= null;

	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.title_activity_camera_video_test);
		m_testInsturcionsStr = getString(R.string.camera_video_rear_toast1_1);
		m_testParam1 = getString(R.string.camera_video_rear_toast1_1);
		m_testParam2 = getString(R.string.camera_video_rear_toast1_2);
		m_testAskTitle = mCameraType == 1 ? getString(R.string.camera_video_front_test_askHeader) : getString(R.string.camera_video_rear_test_askHeader);
		m_testDescriptionStr = getString(R.string.camera_video_rear_test_askdescription);
		m_testTimeout = 60;
		m_alertTimeout = 10;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_video_test);
		mContext = this;
		mCameraType = this.getIntent().getExtras().getInt("cameraType");
		mVideoView = (VideoView) findViewById(R.id.videoView);
		mRecordingTimer = (TextView) findViewById(R.id.generic_recording_timer);
		btnRecord = (Button) findViewById(R.id.captrueVideoButton);
		btnRecord.setEnabled(false);
		btnRecord.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mbRecording)
					stopRecording();
				else if (!mbRecorded)
					startRecording();
			}
		});
		initPreview();
		mDiagnosticsProxy.ready();
	}

	/** The preview view this screen records with; the other one is hidden. */
	public void initPreview()
	{
		findViewById(R.id.camera_preview_texture_video).setVisibility(View.GONE);
		mPreview = (SurfaceView) findViewById(R.id.videorecord);
	}

	@Override
	public void internalOnTestStart(JSONObject jsonObject)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonObject);
		m_bIsOnPauseCalledAfterTestDone = false;
		m_cancelMsg = "";

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			finishCanceled("Missing Permission");
			return;
		}
		if (!openCamera())
		{
			finishCanceled("Hardware isn't available");
			return;
		}
		mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
		mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout", 60), TimeUnit.SECONDS);
		showToast(m_jsonTestParams.optString("testParam01", ""));
	}

	/** Opens the camera facing cameraType and starts its preview; false when there is none. */
	public boolean openCamera()
	{
		try
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++)
			{
				Camera.getCameraInfo(i, info);
				if (info.facing == mCameraType)
				{
					mCamera = Camera.open(i);
					mCamera.setPreviewDisplay(mPreview.getHolder());
					mCamera.startPreview();
					btnRecord.setEnabled(true);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraVideoTest] (openCamera) Exception: " + e);
		}
		return false;
	}

	/** A recorder writing to a new file in the app's files folder, with its sources set. */
	public MediaRecorder newRecorder(int videoSource) throws Exception
	{
		mVideoFile = new File(getFilesDir(), System.currentTimeMillis() + ".mp4");
		MediaRecorder recorder = new MediaRecorder();
		if (mCamera != null)
			recorder.setCamera(mCamera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(videoSource);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setOutputFile(mVideoFile.getAbsolutePath());
		recorder.setVideoEncodingBitRate(2000000);
		recorder.setVideoFrameRate(30);
		recorder.setVideoSize(640, 480);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		return recorder;
	}

	public void startRecording()
	{
		try
		{
			mCamera.unlock();
			mMediaRecorder = newRecorder(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			onRecordingStarted();
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraVideoTest] (startRecording) Exception: " + e);
			internalTestDone(false, false);
		}
	}

	public void onRecordingStarted()
	{
		mbRecording = true;
		btnRecord.setText("Stop");
		showToast(m_jsonTestParams.optString("testParam02", ""));
		mRecordedSeconds = 0;
		mHandler.post(mRecordingTimerRunnable);
	}

	public final Runnable mRecordingTimerRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			if (!mbRecording)
				return;
			mRecordingTimer.setText(String.format("%02d:%02d", mRecordedSeconds / 60, mRecordedSeconds % 60));
			mRecordedSeconds++;
			mHandler.postDelayed(this, 1000);
		}
	};

	/** Ends the recording, plays it back and asks the user. */
	public void stopRecording()
	{
		mbRecording = false;
		mbRecorded = true;
		mHandler.removeCallbacks(mRecordingTimerRunnable);
		try
		{
			mMediaRecorder.stop();
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraVideoTest] (stopRecording) Exception: " + e);
		}
		releaseCamera();
		btnRecord.setVisibility(View.GONE);
		mPreview.setVisibility(View.GONE);
		mVideoView.setVisibility(View.VISIBLE);
		try
		{
			mVideoView.setVideoPath(mVideoFile.getAbsolutePath());
			mVideoView.start();
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraVideoTest] (stopRecording) playback Exception: " + e);
		}
		showToast(getString(R.string.camera_video_rear_toast2));
		askUserForResult();
	}

	public void releaseCamera()
	{
		if (mMediaRecorder != null)
		{
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if (mCamera != null)
		{
			try
			{
				mCamera.stopPreview();
				mCamera.release();
			}
			catch (Exception e)
			{
				LogUtil.logError("[CameraVideoTest] (releaseCamera) Exception: " + e);
			}
			mCamera = null;
		}
	}

	private void showToast(String text)
	{
		if (mToast != null) mToast.cancel();
		if (text.length() > 0)
		{
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	private void askUserForResult()
	{
		runOnUiThread(new MCERunnable(mThrowableHandler)
		{
			@Override
			public void mce_run()
			{
				try
				{
					if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
					JSONArray choices = new JSONArray("[{\"caption\" : " + m_jsonTestParams.optString("passKey") + ", \"id\" : \"1\"},{\"caption\" :" + m_jsonTestParams.optString("failKey") + ", \"id\" : \"2\"}]");
					ResponseCallback askCallback = new ResponseCallback()
					{
						@Override
						public void onResponse(JSONObject response)
						{
							int nChosenID = 0;
							try
							{
								nChosenID = Integer.parseInt(response.getString("id"));
							}
							catch (Exception ignored){}
							internalTestDone(nChosenID == 1, false);
						}
					};
					mAlertTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
					mAlertTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("alertTimeout", 10), TimeUnit.SECONDS);
					mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.optString("askDescription"), "normal", choices, askCallback, mContext);
				}
				catch (Exception exp)
				{
					LogUtil.logError("[CameraVideoTest] (askUserForResult) Exception: " + exp);
					internalTestDone(false, false);
				}
			}
		});
	}

	public final Runnable mTimeoutRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			internalTestDone(false, true);
		}
	};

	public void cleanup()
	{
		if (!mbFinishedCleanup)
		{
			mbFinishedCleanup = true;
			mbRecording = false;
			mHandler.removeCallbacks(mRecordingTimerRunnable);
			if (mToast != null) mToast.cancel();
			if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
			if (mAlertTimeoutTimer != null) mAlertTimeoutTimer.shutdownNow();
			try
			{
				mVideoView.stopPlayback();
			}
			catch (Exception e)
			{
				LogUtil.logError("[CameraVideoTest] (cleanup) Exception: " + e);
			}
			releaseCamera();
			if (mVideoFile != null)
				mVideoFile.delete();
		}
	}

	public void finishCanceled(String reason)
	{
		if (mbFinishedCleanup)
			return;
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(reason));
		finish();
	}

	@Override
	public void internalTestDone(boolean qIsPassed, boolean qIsTimeout)
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		if (qIsPassed)
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
		else
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason((qIsTimeout) ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
		this.finish();
	}

	@Override
	public void internalOnTestCancel()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		this.finish();
	}

	@Override
	public void internalOnTestSkip()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		this.finish();
	}

	@Override
	public void internalOnPause()
	{
		cleanup();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cleanup();
	}
}
