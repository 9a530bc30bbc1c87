/*
 * Runs a camera face-detection diagnostic as an Android activity. The camera, chosen by the
 * "cameraType" extra, is opened when the surface is created and configured in surfaceChanged. On
 * Marshmallow or lower, each preview frame goes to a HandlerThread: it is converted from NV21 to a
 * bitmap and scanned with android.media.FaceDetector, and the boxes are scaled back and sent to
 * the overlay on the UI thread. Newer versions use the camera's own face detection listener
 * instead. A timeout fails the test, a matching "frontFinished"/"backFinished" broadcast passes
 * it, and back, Home, skip or a failed check cancel it; every ending runs cleanup, reports to
 * mDiagnosticsProxy and finishes.
 */
package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraErrorCallback;
import com.dortatix.diagnostics.Camera.CameraUtils.FaceOverlayView;
import com.dortatix.diagnostics.Camera.CameraUtils.FaceResult;
import com.dortatix.diagnostics.Camera.CameraUtils.Util;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.logging.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FaceDetectorTest extends TestLibraryActivity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    public static final String TAG = "MCELog";
    /**
     * Static, so it is shared by every instance; internalOnTestStart creates a new executor and
     * cleanup shuts it down so a pending timeout cannot report after another result.
     */
    public static ScheduledExecutorService timer;

    public SurfaceView mView;
    public FaceOverlayView mFaceView;
    public int mCameraType;
    public int mDisplayRotation;
    public int mDisplayOrientation;
    public int mOrientationCompensation;
    public int mOrientation;
    public OrientationEventListener mOrientationEventListener;
    public Camera.Face[] mFaces;

    public TextView header;
    public int prevSettingWidth;
    public int prevSettingHeight;
    public FaceDetector fdet;
    public Camera mCamera;
    public Handler detectHandler;
    public HandlerThread handleThread;
    /**
     * Detection output for the current frame, indexed by face slot; initData fills both arrays
     * with MAX_FACE entries, so they exist only on the Marshmallow-or-lower path.
     */
    public FaceResult[] faces;
    /**
     * Last accepted result per slot, used by the next frame to keep a face's id when it has moved
     * only a little.
     */
    public FaceResult[] faces_previous;
    public int previewWidth;
    public int previewHeight;
    /**
     * Sizes both face arrays and the FaceDetector capacity, so at most one face is tracked.
     */
    public final int MAX_FACE = 1;
    /**
     * Chooses the detection path: true means software FaceDetector via preview frames, false means
     * the camera's hardware face detection listener.
     */
    public final boolean isLowerOrEqualMarshmallow = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M);
    public Context ctx;
    /**
     * Next id to hand out; it grows only when a detected face matches no recent previous face.
     */
    public int Id = 0;
    public boolean permissionNotGranted = false;
    public boolean isDeviceNotSupported = false;
    public boolean isFaceDetectionRunning = false;
    public String cancelReason = " ";
    public LocalBroadcastManager localBroadcastManager;
    public String actionString = " ";
    public final CameraErrorCallback mErrorCallback = new CameraErrorCallback();
    /**
     * Used only on the newer-version path; it passes the overlay just whether at least one face
     * was reported, not the positions.
     */
    public final Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener()
    {

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera)
        {
            mFaceView.setFaces((faces != null) && (faces.length > 0));
        }
    };

    /**
     * Runs on the timer's executor thread, not the UI thread, and fails the test with the timeout
     * reason.
     */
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
            LogUtil.logDebugAlt("[FaceDetectorTest] (onReceive)");
            // Passes only when the action matches the camera under test. The filter registered in
            // internalOnTestStart already holds just that action, and this check keeps the front
            // and back runs apart.
            if(("frontFinished".equals(intent.getAction()) && mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) || ("backFinished".equals(intent.getAction()) && mCameraType == Camera.CameraInfo.CAMERA_FACING_BACK))
                internalTestDone(true, false);
        }
    };

    /**
     * If the permission is missing, ready is reported and the test is cancelled with reason
     * "Permission Not Granted". onCreate keeps running after this returns.
     */
    private void checkCameraPermission()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            permissionNotGranted = true;
            cancelReason = "Permission Not Granted";
            mDiagnosticsProxy.ready();
            internalOnTestCancel();
        }
    }

    /**
     * A maximum of zero hardware-detected faces cancels the test as unsupported; the check runs
     * from surfaceCreated on every version, including the software path.
     */
    private void checkFaceDetectorAvailable()
    {
        LogUtil.logDebugAlt("[FaceDetectorTest] (checkFaceDetectorAvailable) Num of supported Faces " + mCamera.getParameters().getMaxNumDetectedFaces());
        if(mCamera.getParameters().getMaxNumDetectedFaces() == 0)
        {
            isDeviceNotSupported = true;
            cancelReason = "Device doesn't support Face Detection";
            internalOnTestCancel();
        }
    }

    /**
     * Shared by the pass, fail, cancel and skip endings. The flag is set first, then the timeout
     * is stopped, the detection thread quit and the receiver removed. Each failure is only logged,
     * so the later steps still run.
     */
    private void cleanup()
    {
        TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
        if(null != timer)
            timer.shutdownNow();
        try
        {
            if(null != handleThread)
            {
                handleThread.quit();
                handleThread = null;
            }
        }
        catch(Exception e)
        {
            LogUtil.logError("[FaceDetectorTest] (internalTestDone) Exception while try to quit handleThread " + e);
        }
        try
        {
            localBroadcastManager.unregisterReceiver(secondActivityClosedBroadcaster);
        }
        catch(Exception e)
        {
            LogUtil.logError("[FaceDetectorTest] (internalTestDone) failed to unregister receiver " + e);
        }
    }

    /**
     * Reads the current parameters, then picks a preview size for the surface's aspect ratio and a
     * focus mode. If the camera rejects the set, the error is logged and the earlier parameters
     * stay in force.
     */
    private void configureCamera(int w, int h)
    {
        Camera.Parameters parameters = mCamera.getParameters();
        setOptimalPreviewSize(parameters, w, h);
        setAutoFocus(parameters);

        try
        {
            mCamera.setParameters(parameters);
        }
        catch(Exception e)
        {
            LogUtil.logError("[FaceDetectorTest] (configureCamera) Exception: " + e);
        }
    }

    private void createHeader()
    {
        header = new TextView(this);
        header.setTextColor(Color.WHITE);
        header.setTextSize(25f);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        // Fills the whole window over the preview and overlay, with text centred horizontally, so
        // it shows at the top.
        this.addContentView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Called only on Marshmallow or lower, so detectHandler exists only where onPreviewFrame posts
     * to it; the "dt" thread runs all software detection off the UI thread.
     */
    private void initData()
    {
        handleThread = new HandlerThread("dt");
        handleThread.start();
        detectHandler = new Handler(handleThread.getLooper());
        mView.getHolder().addCallback(this);
        mView.setKeepScreenOn(true);
        faces = new FaceResult[MAX_FACE];
        faces_previous = new FaceResult[MAX_FACE];
        for(int i = 0; i < MAX_FACE; i++)
        {
            faces[i] = new FaceResult();
            faces_previous[i] = new FaceResult();
        }
    }

    private void setAutoFocus(Camera.Parameters parameters)
    {
        // Continuous-picture focus is used only when listed as supported; otherwise the camera's
        // default focus mode stays.
        if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    private void setDisplayOrientation()
    {
        // The same orientation goes to the overlay so drawn boxes line up with the rotated
        // preview.
        mDisplayRotation = Util.getDisplayRotation(this);
        mDisplayOrientation = Util.getDisplayOrientation(mDisplayRotation, mCameraType);
        mCamera.setDisplayOrientation(mDisplayOrientation);
        if(null != mFaceView)
            mFaceView.setDisplayOrientation(mDisplayOrientation);
    }

    private void setErrorCallback()
    {
        mCamera.setErrorCallback(mErrorCallback);
    }

    /**
     * Picks a preview size near the surface aspect ratio, then a smaller detection width bucketed
     * on a quarter of the preview width. For example 1920 gives 480, so 360x270; 1280 gives 320,
     * which fails the first two tests, so 240x160; and 640 gives 160x120.
     */
    private void setOptimalPreviewSize(Camera.Parameters params, int width, int height)
    {
        float ratio = (float)width / height;
        Camera.Size size = Util.getOptimalPreviewSize(this, params.getSupportedPreviewSizes(), ratio);
        params.setPreviewSize(size.width, size.height);

        previewWidth = size.width;
        // onPreviewFrame uses only the width chosen below and works out its own height from this
        // preview aspect.
        previewHeight = size.height;
        if(previewWidth / 4 > 360)
        {
            prevSettingWidth = 360;
            prevSettingHeight = 270;
        }
        else if(previewWidth / 4 > 320)
        {
            prevSettingWidth = 320;
            prevSettingHeight = 240;
        }
        else if(previewWidth / 4 > 240)
        {
            prevSettingWidth = 240;
            prevSettingHeight = 160;
        }
        else
        {
            prevSettingWidth = 160;
            prevSettingHeight = 120;
        }
    }

    /**
     * Null-guarded because onResume and internalOnTestStart may run before surfaceCreated has
     * opened the camera or after surfaceDestroyed released it; failures are only logged.
     */
    private void startPreview()
    {
        try
        {
            if(mCamera != null)
                mCamera.startPreview();
        }
        catch( Exception e )
        {
            LogUtil.logError("[FaceDetectorTest] (startPreview) Exception: " + e);
        }
    }

    @Override
    public void internalOnTestCancel()
    {
        cleanup();

        // Permission or hardware problems report CANCELED with their own reason; any other cancel,
        // such as back or Home, reports ABORTED with m_cancelMsg.
        if(permissionNotGranted || isDeviceNotSupported)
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

    /**
     * The receiver filter depends on mCameraType, so onCreate must have read it first. The timeout
     * in seconds comes from "timeout", and a missing or non-integer value falls back to 20
     * seconds. The header text comes from "testParam01" with "Face Detection" as the default, and
     * any other failure is only logged.
     */
    @Override
    public void internalOnTestStart(JSONObject jsnobject)
    {
        LogUtil.logDebugAlt("[FaceDetectorTest] (internalOnTestStart)");
        try
        {
            TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = false;
            actionString = (mCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) ? "frontFinished" : "backFinished";
            localBroadcastManager.registerReceiver(secondActivityClosedBroadcaster, new IntentFilter(actionString));
            InitTestDefaultParams();
            startPreview();

            timer = Executors.newSingleThreadScheduledExecutor();
            try
            {
                // Fail the test once the timeout passed into the test elapses
                timer.schedule(testTimer, jsnobject.getInt("timeout"), TimeUnit.SECONDS);
            }
            catch(Exception e)
            {
                // Set a timeout of 20 seconds
                timer.schedule(testTimer, 20, TimeUnit.SECONDS);
            }

            createHeader();
            try
            {
                header.setText(jsnobject.getString("testParam01"));
            }
            catch(Exception e)
            {
                header.setText("Face Detection");
            }
        }
        catch(Exception e)
        {
            LogUtil.logDebugAlt("[FaceDetectorTest] (internalOnTestStart) Exception: " + e);
        }
    }

    @Override
    public void internalTestDone(boolean pass, boolean timeout)
    {
        cleanup();
        // Only the broadcast calls this with pass true; the timer calls it with timeout true,
        // which picks the timeout reason over the generic failure reason.
        if(pass)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        FaceDetectorTest.this.finish();
    }


    @Override
    public void onBackPressed()
    {
        // Sets the message that internalOnTestCancel reports with ABORTED, unless a permission or
        // support flag is already set.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mView = new SurfaceView(this);
        // The same value is the camera id for Camera.open and is compared with the facing
        // constants. A missing key reads as 0.
        mCameraType = this.getIntent().getExtras().getInt("cameraType");

        // Runs before the camera is opened, so a missing permission cancels before surfaceCreated
        // runs.
        checkCameraPermission();
        FaceDetectorTest.this.setContentView(mView);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mFaceView = new FaceOverlayView(this);
        this.addContentView(mFaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mOrientationEventListener = new SimpleOrientationEventListener(this);
        mOrientationEventListener.enable();
        ctx = this;
        mDiagnosticsProxy.ready();

        // Only the software path needs the handler thread and face arrays; the newer path relies
        // on the hardware listener alone.
        if(isLowerOrEqualMarshmallow)
            initData();
    }

    @Override
    public void onPause()
    {
        // Paired with enable in onResume so orientation updates stop while the activity is not
        // visible.
        mOrientationEventListener.disable();
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        SurfaceHolder holder = mView.getHolder();
        holder.addCallback(this);
        // NV21 matches the format that onPreviewFrame hands to YuvImage.
        holder.setFormat(ImageFormat.NV21);
    }

    /**
     * The callback is cleared first so no frames queue while one is being processed; the posted
     * task sets it again at the end. Only one frame is processed at a time, and frames in between
     * are dropped.
     */
    public void onPreviewFrame(final byte[] data, final Camera camera)
    {
        camera.setPreviewCallback(null);
        if (mCamera == null)
            return;

        detectHandler.post(new Runnable()
        {
            public void run()
            {
                // For example, preview 1280x720 with detection width 240 gives rate 0.5625, height
                // 135, and both scale rates 1280/240 = 720/135 ≈ 5.33.
                float previewRate = (float) previewHeight / (float) previewWidth;
                int prevSettingWidth = FaceDetectorTest.this.prevSettingWidth;
                int prevSettingHeight = (int) (FaceDetectorTest.this.prevSettingWidth * previewRate);

                // The frame goes through JPEG because BitmapFactory cannot decode raw NV21. The
                // blank bitmap only supplies the dimensions.
                Bitmap bmp = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, bmp.getWidth(), bmp.getHeight(), null);
                Rect rectangle = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                if(!yuvImage.compressToJpeg(rectangle, 100, byteArrayBitmapStream))
                    LogUtil.logError("[FaceDetectorTest] (onPreviewFrame) compressToJpeg failed");
                try
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayBitmapStream.toByteArray());
                    bmp = BitmapFactory.decodeStream(byteArrayInputStream, null, options);
                    bmp = Bitmap.createScaledBitmap(bmp, prevSettingWidth, prevSettingHeight, false);
                }
                catch(OutOfMemoryError e)
                {
                    LogUtil.logError("[FaceDetectorTest] (onPreviewFrame) OutOfMemoryError error: " + e);
                }

                float XSCALE_RATE = (float) previewWidth / (float) prevSettingWidth;
                float YSCALE_RATE = (float) previewHeight / (float) prevSettingHeight;

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraType, info);

                int orientation = mDisplayOrientation;
                // For the front camera at display rotation 0 or 180 the orientation is turned by
                // 180: 270 becomes 90 and 90 becomes 270.
                if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mDisplayRotation % 180 == 0)
                {
                    if(orientation + 180 > 360) orientation -= 180;
                    else orientation += 180;
                }
                switch(orientation)
                {
                    // A 90 degree turn swaps the bitmap's width and height, so the rates map its
                    // axes onto the swapped preview dimensions.
                    case 90:
                        bmp = rotate(bmp, 90);
                        XSCALE_RATE = (float)previewHeight / (float)bmp.getWidth();
                        YSCALE_RATE = (float)previewWidth / (float)bmp.getHeight();
                        break;
                    // A half turn keeps the axes, so the earlier scale rates still hold.
                    case 180:
                        bmp = rotate(bmp, 180);
                        break;
                    case 270:
                        bmp = rotate(bmp, 270);
                        // As with 90, the axes swap, here taking the sizes from the detection
                        // dimensions rather than the rotated bitmap.
                        XSCALE_RATE = (float)previewHeight / (float)prevSettingHeight;
                        YSCALE_RATE = (float)previewWidth / (float)prevSettingWidth;
                        break;
                    default:
                        break;
                }
                // A new detector is built for each frame because its size must match this bitmap;
                // FaceDetector needs an RGB_565 bitmap, which is why both decode steps ask for it.
                fdet = new FaceDetector(bmp.getWidth(), bmp.getHeight(), MAX_FACE);
                FaceDetector.Face[] fullResults = new FaceDetector.Face[MAX_FACE];
                fdet.findFaces(bmp, fullResults);
                // The bitmap is recycled here because nothing else uses it after detection.
                bmp.recycle();
                // Scale detected faces back to preview coordinates and keep face ids across frames
                for(int i = 0; i < MAX_FACE; i++)
                {
                    // An empty slot clears the face, so the overlay stops drawing it.
                    if(fullResults[i] == null)
                        faces[i].clear();
                    else
                    {
                        PointF mid = new PointF();
                        fullResults[i].getMidPoint(mid);
                        mid.x *= XSCALE_RATE;
                        mid.y *= YSCALE_RATE;

                        // Eye distance is scaled only by the X rate; the box below uses it on both
                        // axes.
                        float eyesDistance = fullResults[i].eyesDistance() * XSCALE_RATE;
                        float confidence = fullResults[i].confidence();
                        float pose = fullResults[i].pose(FaceDetector.Face.EULER_Y);
                        int id = Id;

                        // The box spans 1.2 eye distances each side and runs from 0.55 above to
                        // 1.85 below the midpoint. With eye distance 50 it is about 120x120 =
                        // 14400, which is kept; with 40 it is about 96x96 = 9216, which is dropped
                        // and leaves this slot's earlier values in place.
                        Rect traceBox = new Rect((int)(mid.x - eyesDistance * 1.2f), (int) (mid.y - eyesDistance * 0.55f), (int) (mid.x + eyesDistance * 1.2f), (int) (mid.y + eyesDistance * 1.85f));
                        int TraceBoxArea = traceBox.height() * traceBox.width() ;
                        if(TraceBoxArea > 10000)
                        {
                            for(int j = 0; j < MAX_FACE; j++)
                            {
                                float previousEyesDistance = faces_previous[j].eyesDistance();
                                PointF previousMid = new PointF();
                                faces_previous[j].getMidPoint(previousMid);

                                // The match box is wider than the trace box (1.5 each side, 1.15
                                // above) so a face that moved a little between frames still
                                // matches; only results under 1000 ms old count.
                                RectF previousTraceBox = new RectF(previousMid.x - previousEyesDistance * 1.5f, previousMid.y - previousEyesDistance * 1.15f, previousMid.x + previousEyesDistance * 1.5f, previousMid.y + previousEyesDistance * 1.85f);
                                if(previousTraceBox.contains(mid.x, mid.y) && System.currentTimeMillis() - faces_previous[j].getTime() < 1000)
                                {
                                    id = faces_previous[j].getId();
                                    break;
                                }
                            }

                            // If no previous face matched, id still equals the counter, so the
                            // counter advances and the next new face gets a fresh id.
                            if(id == Id)
                                Id++;
                            faces[i].setFace(id, mid, eyesDistance, confidence, pose, System.currentTimeMillis());
                            // Saves this result as the previous face for the next frame's id
                            // matching.
                            faces_previous[i].set(faces[i].getId(), faces[i].getMidEye(), faces[i].eyesDistance(), faces[i].getConfidence(), faces[i].getPose(), faces[i].getTime());
                        }

                    }
                }
                // Views may only be changed on the UI thread, so the overlay update is posted
                // there from the detection thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mFaceView.setFacesFromHandler(faces);
                    }
                });
                try
                {
                    // Sets the frame callback again for the next frame; if this fails the error is
                    // logged and no further frames arrive.
                    camera.setPreviewCallback(FaceDetectorTest.this);
                }
                catch(Exception e)
                {
                    LogUtil.logError("[FaceDetectorTest] (onPreviewFrame) Exception: " + e);
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        // startPreview is a no-op here if the surface has not yet opened the camera.
        mOrientationEventListener.enable();
        startPreview();
        super.onResume();
    }

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Leaving with Home or a task switch cancels the test as ABORTED with the current
        // m_cancelMsg.
        internalOnTestCancel();
    }

    /**
     * Returns the input unchanged for 0 degrees or null. Otherwise it rotates about the centre
     * with filtering and recycles the original when a new bitmap comes back, so callers must use
     * only the returned bitmap. Turns of 90 or 270 swap width and height.
     */
    public Bitmap rotate(Bitmap bitmap, float degree)
    {
        if(degree == 0 || null == bitmap)
            return bitmap;

        Matrix matrix = new Matrix();
        matrix.setRotate(degree, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);
        Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        if(bitmap != resizeBitmap)
        { bitmap.recycle(); bitmap = resizeBitmap; }

        return bitmap;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if(holder.getSurface() == null) return;

        try
        {
            // Hardware detection and preview are stopped before the camera is reconfigured; the
            // flag is set only on the newer path, so the software path reconfigures without
            // stopping.
            if(isFaceDetectionRunning)
            {
                mCamera.stopFaceDetection();
                isFaceDetectionRunning=false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            }
        }
        catch(Exception e)
        {
            LogUtil.logError("[FaceDetectorTest] (surfaceChanged) Could not stop the preview " + e);
            isFaceDetectionRunning = false;
        }

        // Reconfiguration must come before the path choice below, because the preview size fixed
        // here sets the frame size and scale rates used in onPreviewFrame.
        configureCamera(width, height);
        setDisplayOrientation();
        setErrorCallback();

        try
        {
            mCamera.setPreviewDisplay(mView.getHolder());
        }
        catch(Exception e)
        {
            LogUtil.logError("[FaceDetectorTest] (surfaceChanged) Could not preview the image " + e);
        }
        startPreview();
        if (isLowerOrEqualMarshmallow)
            mCamera.setPreviewCallback(this);
        else
        {
            // The flag stops a second startFaceDetection, and the support flag keeps detection
            // from starting after checkFaceDetectorAvailable cancelled.
            if (!isFaceDetectionRunning && !isDeviceNotSupported)
            {
                mCamera.setFaceDetectionListener(faceDetectionListener);
                mCamera.startFaceDetection();
                isFaceDetectionRunning = true;
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Opens the camera by id on every surface creation; surfaceDestroyed releases it, so both
        // run in pairs.
        mCamera = Camera.open(mCameraType);
        checkFaceDetectorAvailable();
        if(mCameraType == CameraInfo.CAMERA_FACING_FRONT)
            mFaceView.setFront(true);
        try
        {
            mCamera.setPreviewDisplay(mView.getHolder());
        }
        catch(Exception e)
        {
            LogUtil.logError("[FaceDetectorTest] (surfaceCreated) Could not preview the imagw " + e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Callbacks are detached before release, and mCamera is set to null so a frame task that
        // runs afterwards returns early at its null check.
        mCamera.setPreviewCallback(null);
        mCamera.setFaceDetectionListener(null);
        try
        {
            // Stopping detection that was never started can throw, so the error is only logged and
            // release still runs.
            mCamera.stopFaceDetection();
        }
        catch(Exception e)
        {
            LogUtil.logError("[FaceDetectorTest] (surfaceDestroyed) Exception while try to stop FaceDetection: " + e);
        }
        mCamera.setErrorCallback(null);
        mCamera.release();
        mCamera = null;
    }

    /**
     * Rounds the sensor angle through Util and adds the display rotation; the overlay is told only
     * when the combined value changes.
     */
    public class SimpleOrientationEventListener extends OrientationEventListener
    {
        public SimpleOrientationEventListener(Context context)
        {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // Unknown is reported when the device lies flat, and is ignored so the last rounded
            // value is kept.
            if(orientation == ORIENTATION_UNKNOWN) return;
            mOrientation = Util.roundOrientation(orientation, mOrientation);
            int orientationCompensation = mOrientation + Util.getDisplayRotation(FaceDetectorTest.this);
            if(mOrientationCompensation != orientationCompensation)
            {
                mOrientationCompensation = orientationCompensation;
                mFaceView.setOrientation(mOrientationCompensation);
            }
        }
    }
}
