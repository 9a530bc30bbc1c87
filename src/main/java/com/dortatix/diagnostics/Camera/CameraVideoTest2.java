package com.dortatix.diagnostics.Camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.dortatix.diagnostics.R;

import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * CameraVideoTest on Camera2 (API 24 and newer): the same flow, with the preview on a TextureView
 * and the recorder fed from a capture session. cameraType: 0 rear, 1 front (Camera1 convention).
 */
public class CameraVideoTest2 extends CameraVideoTest
{
	public CameraManager			manager				= null;
	public CameraDevice				mCameraDevice		= null;
	public CameraCaptureSession		mSession			= null;
	public TextureView				mTextureView		= null;
	public SurfaceTexture			mSurfaceTexture		= null;

	@Override
	public void initPreview()
	{
		mPreview = (SurfaceView) findViewById(R.id.videorecord);
		mPreview.setVisibility(View.GONE);
		mTextureView = (TextureView) findViewById(R.id.camera_preview_texture_video);
		mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
	}

	@SuppressLint("MissingPermission")
	@Override
	public boolean openCamera()
	{
		int facing = mCameraType == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
		try
		{
			for (String cameraID : manager.getCameraIdList())
			{
				Integer lensFacing = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.LENS_FACING);
				if (lensFacing != null && lensFacing == facing)
				{
					manager.openCamera(cameraID, mStateCallback, null);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraVideoTest2] (openCamera) Exception: " + e);
		}
		return false;
	}

	public final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
	{
		@Override
		public void onOpened(CameraDevice camera)
		{
			// A camera that opens after the screen was cleaned up is closed at once.
			if (mbFinishedCleanup)
			{
				camera.close();
				return;
			}
			mCameraDevice = camera;
			startSession(null);
		}

		@Override
		public void onDisconnected(CameraDevice camera)
		{
			mCameraDevice = camera;
			finishCanceled("Hardware isn't available");
		}

		@Override
		public void onError(CameraDevice camera, int error)
		{
			mCameraDevice = camera;
			finishCanceled("Hardware isn't available");
		}
	};

	public final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener()
	{
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
		{
			mSurfaceTexture = surface;
			startSession(null);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
		{
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
	};

	/**
	 * A session on the preview and, while recording, the recorder's surface. Without a recorder it
	 * is the preview that enables the record button; with one, the recorder starts once it runs.
	 */
	private void startSession(final MediaRecorder recorder)
	{
		if (mCameraDevice == null || mSurfaceTexture == null || mbFinishedCleanup)
			return;
		try
		{
			if (mSession != null)
			{
				mSession.close();
				mSession = null;
			}
			List<Surface> surfaces = new ArrayList<>();
			final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(recorder == null ? CameraDevice.TEMPLATE_PREVIEW : CameraDevice.TEMPLATE_RECORD);
			Surface previewSurface = new Surface(mSurfaceTexture);
			surfaces.add(previewSurface);
			builder.addTarget(previewSurface);
			if (recorder != null)
			{
				surfaces.add(recorder.getSurface());
				builder.addTarget(recorder.getSurface());
			}
			mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback()
			{
				@Override
				public void onConfigured(CameraCaptureSession session)
				{
					mSession = session;
					try
					{
						mSession.setRepeatingRequest(builder.build(), null, null);
						if (recorder == null)
							btnRecord.setEnabled(true);
						else
						{
							recorder.start();
							onRecordingStarted();
							// Only now can the button stop the recording.
							btnRecord.setEnabled(true);
						}
					}
					catch (Exception e)
					{
						LogUtil.logError("[CameraVideoTest2] (onConfigured) Exception: " + e);
						internalTestDone(false, false);
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session)
				{
					finishCanceled("Hardware isn't available");
				}
			}, mHandler);
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraVideoTest2] (startSession) Exception: " + e);
			finishCanceled("Hardware isn't available");
		}
	}

	@Override
	public void startRecording()
	{
		try
		{
			btnRecord.setEnabled(false);
			mMediaRecorder = newRecorder(MediaRecorder.VideoSource.SURFACE);
			mMediaRecorder.prepare();
			// The button stays off until the session runs, so a second tap starts no second recorder.
			startSession(mMediaRecorder);
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraVideoTest2] (startRecording) Exception: " + e);
			internalTestDone(false, false);
		}
	}

	@Override
	public void stopRecording()
	{
		// The session feeds the recorder, so it stops before the recorder does.
		if (mSession != null)
		{
			try
			{
				mSession.stopRepeating();
			}
			catch (Exception e)
			{
				LogUtil.logError("[CameraVideoTest2] (stopRecording) Exception: " + e);
			}
		}
		mTextureView.setVisibility(View.GONE);
		super.stopRecording();
	}

	@Override
	public void releaseCamera()
	{
		super.releaseCamera();
		if (mSession != null)
		{
			mSession.close();
			mSession = null;
		}
		if (mCameraDevice != null)
		{
			mCameraDevice.close();
			mCameraDevice = null;
		}
	}
}
