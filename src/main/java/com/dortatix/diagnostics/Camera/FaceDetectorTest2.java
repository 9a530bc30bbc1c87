package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortatix.diagnostics.Camera.CameraUtils.FaceOverlayView;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.logging.LogUtil;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * FaceDetectorTest on Camera2 (API 24 and newer): the camera's face statistics on a preview
 * session tell FaceOverlayView whether a face is seen; its "frontFinished"/"backFinished" broadcast
 * passes the test. cameraType is a LENS_FACING value: 0 front, 1 rear.
 */
public class FaceDetectorTest2 extends TestLibraryActivity
{
    public static ScheduledExecutorService timer;

    public TextureView mView;
    public SurfaceTexture mSurfaceTexture;
    public FaceOverlayView mFaceView;
    public TextView header;
    public int mCameraType;
    public int mFaceDetectMode;
    public CameraManager manager;
    public CameraDevice mCameraDevice;
    public CameraCaptureSession mSession;
    public boolean permissionNotGranted = false;
    public boolean isDeviceNotSupported = false;
    public String cancelReason = " ";
    public LocalBroadcastManager localBroadcastManager;
    public String actionString = " ";

    public final Runnable testTimer = new MCERunnable(mThrowableHandler)
    {
        @Override
        public void mce_run()
        {
            internalTestDone(false, true);
        }
    };

    public final BroadcastReceiver secondActivityClosedBroadcaster = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogUtil.logDebugAlt("[FaceDetectorTest2] (onReceive)");
            if (actionString.equals(intent.getAction()))
                internalTestDone(true, false);
        }
    };

    /** Each preview frame's face statistics: any face lets the overlay finish the test. */
    public final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            final Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            runOnUiThread(new MCERunnable(mThrowableHandler)
            {
                @Override
                public void mce_run()
                {
                    mFaceView.setFaces((faces != null) && (faces.length > 0));
                }
            });
        }
    };

    public final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            mCameraDevice = camera;
            // A camera that opens after the screen was left is closed at once.
            if (isFinishing())
            {
                cleanup();
                return;
            }
            startSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            mCameraDevice = camera;
            internalOnTestCancel();
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            mCameraDevice = camera;
            isDeviceNotSupported = true;
            cancelReason = "Hardware isn't available";
            internalOnTestCancel();
        }
    };

    public final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            mSurfaceTexture = surface;
            startSession();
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

    /** The id of the camera facing cameraType, with the best face detection mode it offers. */
    private String findCamera()
    {
        try
        {
            for (String cameraID : manager.getCameraIdList())
            {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != mCameraType)
                    continue;
                int[] modes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                Integer maxFaces = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
                mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
                if (modes != null)
                    for (int mode : modes)
                        mFaceDetectMode = Math.max(mFaceDetectMode, mode);
                if (maxFaces == null || maxFaces == 0 || mFaceDetectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF)
                {
                    isDeviceNotSupported = true;
                    cancelReason = "Device doesn't support Face Detection";
                }
                return cameraID;
            }
        }
        catch (Exception e)
        {
            LogUtil.logError("[FaceDetectorTest2] (findCamera) Exception: " + e);
        }
        isDeviceNotSupported = true;
        cancelReason = "Hardware isn't available";
        return null;
    }

    @SuppressLint("MissingPermission")
    private void openCamera(String cameraId)
    {
        try
        {
            manager.openCamera(cameraId, mStateCallback, null);
        }
        catch (Exception e)
        {
            LogUtil.logError("[FaceDetectorTest2] (openCamera) Exception: " + e);
            isDeviceNotSupported = true;
            cancelReason = "Hardware isn't available";
            internalOnTestCancel();
        }
    }

    private void startSession()
    {
        if (mCameraDevice == null || mSurfaceTexture == null || mSession != null)
            return;
        try
        {
            Surface surface = new Surface(mSurfaceTexture);
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, mFaceDetectMode);
            mCameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    mSession = session;
                    try
                    {
                        mSession.setRepeatingRequest(builder.build(), mCaptureCallback, null);
                    }
                    catch (Exception e)
                    {
                        LogUtil.logError("[FaceDetectorTest2] (onConfigured) Exception: " + e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    LogUtil.logError("[FaceDetectorTest2] (onConfigureFailed)");
                }
            }, new Handler(Looper.getMainLooper()));
        }
        catch (Exception e)
        {
            LogUtil.logError("[FaceDetectorTest2] (startSession) Exception: " + e);
        }
    }

    private void createHeader()
    {
        header = new TextView(this);
        header.setTextColor(Color.WHITE);
        header.setTextSize(25f);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addContentView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void cleanup()
    {
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
        if (null != timer)
            timer.shutdownNow();
        if (mSession != null)
            mSession.close();
        if (mCameraDevice != null)
            mCameraDevice.close();
        mSession = null;
        mCameraDevice = null;
        try
        {
            localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
        }
        catch (Exception e)
        {
            LogUtil.logError("[FaceDetectorTest2] (cleanup) failed to unregister receiver " + e);
        }
    }

    @Override
    public void internalOnTestCancel()
    {
        cleanup();
        if (permissionNotGranted || isDeviceNotSupported)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(cancelReason));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsnobject)
    {
        LogUtil.logDebugAlt("[FaceDetectorTest2] (internalOnTestStart)");
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
        InitTestDefaultParams();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            permissionNotGranted = true;
            cancelReason = "Permission Not Granted";
            internalOnTestCancel();
            return;
        }
        String cameraId = findCamera();
        if (isDeviceNotSupported)
        {
            internalOnTestCancel();
            return;
        }
        actionString = (mCameraType == CameraCharacteristics.LENS_FACING_FRONT) ? "frontFinished" : "backFinished";
        mFaceView.setFront(mCameraType == CameraCharacteristics.LENS_FACING_FRONT);
        localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster, new IntentFilter(actionString));

        timer = Executors.newSingleThreadScheduledExecutor();
        timer.schedule(testTimer, jsnobject.optInt("timeout", 20), TimeUnit.SECONDS);

        createHeader();
        header.setText(jsnobject.optString("testParam01", "Face Detection"));
        openCamera(cameraId);
    }

    @Override
    public void internalTestDone(boolean pass, boolean timeout)
    {
        cleanup();
        if (pass)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        finish();
    }

    @Override
    public void onBackPressed()
    {
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mView = new TextureView(this);
        mView.setSurfaceTextureListener(mSurfaceTextureListener);
        mCameraType = this.getIntent().getExtras().getInt("cameraType");
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        setContentView(mView);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mFaceView = new FaceOverlayView(this);
        this.addContentView(mFaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        internalOnTestCancel();
    }
}
