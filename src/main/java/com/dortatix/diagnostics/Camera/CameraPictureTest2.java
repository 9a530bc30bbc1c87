package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import androidx.core.content.ContextCompat;
import app.logging.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CameraPictureTest on Camera2 (API 24 and newer): preview on a TextureView, capture a JPEG, show
 * it and ask the user. cameraType uses the Camera1 convention of CameraPictureTest: 0 rear, 1 front.
 */
public class CameraPictureTest2 extends TestLibraryActivity implements DiagnosticsInterface
{
	public Context					mContext			= null;
	public CameraManager			manager				= null;
	public CameraDevice				mCameraDevice		= null;
	public CameraCaptureSession		mSession			= null;
	public ImageReader				mImageReader		= null;
	public TextureView				mPreview			= null;
	public SurfaceTexture			mSurfaceTexture		= null;
	public ImageView				mPictureView		= null;
	public ImageButton				btnCapture			= null;
	public Bitmap					mBitmap				= null;
	public int						mCameraType			= 0;
	public boolean					mbPictureTaken		= false;
	public boolean					mbFinishedCleanup	= false;
	public File						mCurrentPictureFile	= null;
	public Toast					mToast				= null;
	public static ScheduledExecutorService mAlertTimeoutTimer	= null;
	public static ScheduledExecutorService mTimeoutTimer		= null;

	@Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.camera_picture_test_header);
		m_testInsturcionsStr = mCameraType == 1 ? getString(R.string.camera_picture_test_instructions) : getString(R.string.camera_rear_instruction);
		m_testDescriptionStr = getString(R.string.camera_picture_test_description);
		m_testParam1 = mCameraType == 1 ? getString(R.string.camera_front_toast1) : getString(R.string.camera_rear_toast1);
		m_testParam2 = getString(R.string.camera_front_toast2);
		m_testAskTitle = mCameraType == 1 ? getString(R.string.camera_picture_front_test_askHeader) : getString(R.string.camera_picture_rear_test_askHeader);
		m_testTimeout = 20;
		m_alertTimeout = 10;
	}

	public void OverrideTexts()
	{
		((TextView)findViewById(R.id.toast1)).setText(m_jsonTestParams.optString("testParam01", ""));
		((TextView)findViewById(R.id.toast2)).setText(m_jsonTestParams.optString("testParam02", ""));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_picture_test2);
		mContext = this;
		manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		mPreview = (TextureView) findViewById(R.id.camera_preview_texture2);
		mPictureView = (ImageView) findViewById(R.id.camera_picture_2);
		btnCapture = (ImageButton) findViewById(R.id.buttoncapture);
		mCameraType = this.getIntent().getExtras().getInt("cameraType");
		try
		{
			btnCapture.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icon_camera_24.svg").createPictureDrawable());
			btnCapture.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		catch (Exception exp)
		{
			LogUtil.logError("[CameraPictureTest2] failed to parse SVG File, Exception: " + exp);
		}
		// Capture is possible only once the preview session runs.
		btnCapture.setEnabled(false);
		btnCapture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				takePicture();
			}
		});
		mPreview.setSurfaceTextureListener(mSurfaceTextureListener);
		mDiagnosticsProxy.ready();
	}

	@Override
	public void internalOnTestStart(JSONObject jsonObject)
	{
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonObject);
		OverrideTexts();
		m_bIsOnPauseCalledAfterTestDone = false;
		m_cancelMsg = "";

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			finishCanceled("Missing Permission");
			return;
		}
		String cameraId = findCameraId();
		if (cameraId == null || !openCamera(cameraId))
		{
			finishCanceled("Hardware isn't available");
			return;
		}
		mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
		mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout", 20), TimeUnit.SECONDS);
	}

	/** The id of the first camera facing the way cameraType asks (1 front, else rear), or null. */
	private String findCameraId()
	{
		int facing = mCameraType == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
		try
		{
			for (String cameraID : manager.getCameraIdList())
			{
				Integer lensFacing = manager.getCameraCharacteristics(cameraID).get(CameraCharacteristics.LENS_FACING);
				if (lensFacing != null && lensFacing == facing)
					return cameraID;
			}
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraPictureTest2] (findCameraId) Exception: " + e);
		}
		return null;
	}

	@SuppressLint("MissingPermission")
	private boolean openCamera(String cameraId)
	{
		try
		{
			manager.openCamera(cameraId, mStateCallback, null);
			return true;
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraPictureTest2] (openCamera) failed to open camera: " + e);
			return false;
		}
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
			startPreview();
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
			startPreview();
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

	/** Starts the preview once both the camera and the preview surface are there. */
	private void startPreview()
	{
		SurfaceTexture texture = mSurfaceTexture;
		if (mCameraDevice == null || texture == null || mSession != null || mbFinishedCleanup)
			return;
		try
		{
			final Surface previewSurface = new Surface(texture);
			mImageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
			mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
			final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			builder.addTarget(previewSurface);
			mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback()
			{
				@Override
				public void onConfigured(CameraCaptureSession session)
				{
					mSession = session;
					try
					{
						mSession.setRepeatingRequest(builder.build(), null, null);
						btnCapture.setEnabled(true);
					}
					catch (Exception e)
					{
						LogUtil.logError("[CameraPictureTest2] (onConfigured) Exception: " + e);
						finishCanceled("Hardware isn't available");
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session)
				{
					finishCanceled("Hardware isn't available");
				}
			}, new Handler(Looper.getMainLooper()));
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraPictureTest2] (startPreview) Exception: " + e);
			finishCanceled("Hardware isn't available");
		}
	}

	private void takePicture()
	{
		if (mbPictureTaken || mSession == null)
			return;
		mbPictureTaken = true;
		btnCapture.setEnabled(false);
		try
		{
			CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(mImageReader.getSurface());
			mSession.capture(builder.build(), null, null);
		}
		catch (Exception e)
		{
			LogUtil.logError("[CameraPictureTest2] (takePicture) Camera Failed taking Picture, Exception: " + e);
			internalTestDone(false, false);
			return;
		}
		btnCapture.setVisibility(View.GONE);
		mToast = Toast.makeText(this, getString(R.string.camera_front_toast3), Toast.LENGTH_SHORT);
		mToast.show();
		Button btnCaptureDone = (Button) findViewById(R.id.buttoncapture_done);
		btnCaptureDone.setVisibility(View.VISIBLE);
		btnCaptureDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				askUserForResult();
			}
		});
	}

	/** The captured JPEG: written to its file, then shown in place of the preview. */
	public final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener()
	{
		@Override
		public void onImageAvailable(ImageReader reader)
		{
			Image image = null;
			try
			{
				image = reader.acquireLatestImage();
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				mCurrentPictureFile = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
				FileOutputStream out = new FileOutputStream(mCurrentPictureFile);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				mBitmap = BitmapFactory.decodeFile(mCurrentPictureFile.getAbsolutePath());
				mPictureView.setImageBitmap(mBitmap);
				mPictureView.setVisibility(View.VISIBLE);
				mSession.stopRepeating();
			}
			catch (Exception e)
			{
				LogUtil.logError("[CameraPictureTest2] (onImageAvailable) Exception: " + e);
			}
			finally
			{
				if (image != null)
					image.close();
			}
		}
	};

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
					if (mToast != null) mToast.cancel();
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
					LogUtil.logError("[CameraPictureTest2] (askUserForResult) Exception: " + exp);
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
			if (mToast != null) mToast.cancel();
			if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
			if (mAlertTimeoutTimer != null) mAlertTimeoutTimer.shutdownNow();
			if (mSession != null) mSession.close();
			if (mCameraDevice != null) mCameraDevice.close();
			if (mImageReader != null) mImageReader.close();
			mSession = null;
			mCameraDevice = null;
			mImageReader = null;
			if (mCurrentPictureFile != null)
				mCurrentPictureFile.delete();
		}
	}

	private void finishCanceled(String reason)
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
