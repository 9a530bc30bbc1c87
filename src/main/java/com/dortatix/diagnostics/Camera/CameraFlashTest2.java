/*
 * Runs a flash diagnostic: it opens the camera whose lens facing matches the "cameraType" intent
 * extra, keeps the torch lit through a repeating preview request to an offscreen surface, then
 * asks the user whether the flash lit and reports pass, fail, timeout, cancel or abort to the
 * diagnostics proxy. internalOnTestStart checks permission and flash hardware, schedules two
 * timers and opens the camera, and the camera state callback then builds the capture session.
 * After testParam01 seconds testTimer closes the camera and shows the pass/fail question, which
 * alertTimer limits to alertTimeout seconds. internalOnTestCancel, internalOnTestSkip and
 * internalTestDone each call cleanup, which stops the static executors and closes the camera
 * before the activity finishes.
 */
package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;
import androidx.core.content.ContextCompat;
import app.util.text.concat.StringConcat;
import lib.graphics.svg.SvgResource;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraFlashTest2 extends TestLibraryActivity implements
        DiagnosticsInterface {
    public TextView header, mTextStatus;
    public CameraManager manager;
    /**
     * Static, so these executors are shared by every instance of this activity; timer runs
     * testTimer, timerRunnable runs testTimerRunnable, and cleanup shuts each one down and sets it
     * to null.
     */
    public static ScheduledExecutorService timer, timerRunnable, startFlash;
    public CameraDevice mCameraDevice;
    public CameraCaptureSession mSession;
    /**
     * Fires after testParam01 seconds, or 8 if that key can't be read. Shutting down timerRunnable
     * first cancels the pending overall timeout, so only the user's answer or the alert timeout
     * can end the test from here.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            timerRunnable.shutdownNow();
            DisplayTestMessage(true);
        }
    };

    /**
     * Set only when internalOnTestStart fails on permission or flash hardware;
     * internalOnTestCancel reports CANCELED when it is true and ABORTED otherwise, for example on
     * camera errors, the back key or leaving the app.
     */
    public boolean bIsTestCanceled = false;
    public CaptureRequest.Builder mBuilder;
    /**
     * Non-null only from the moment the pass/fail question is posted until cleanup;
     * testTimerRunnable reads it to tell the answer timeout apart from the overall timeout.
     */
    public ScheduledExecutorService alertTimer;
    /**
     * Both hold delays in seconds, copied from the values actually scheduled, including the 15 and
     * 8 fallbacks.
     */
    public int timeout, testparam01;
    public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        public void mce_run() {
            // Runs either from timerRunnable after timeout seconds or from alertTimer after
            // alertTimeout seconds. When the overall timeout is shorter than the flash period and
            // no question is open, e.g. timeout 5 and testParam01 12, it fires first, stops timer
            // and shows the question itself; in every other case, including each run from
            // alertTimer, the test fails as a timeout.
            if (timeout < testparam01
                    && alertTimer == null) {
                timer.shutdownNow();
                DisplayTestMessage(true);
            } else
                internalTestDone(false, true);
        }
    };

    /**
     * Posts to the main looper because callers run on executor threads; a false argument does
     * nothing.
     */
    private void DisplayTestMessage(boolean fBRes) {
        final boolean finalFBRes = fBRes;
        final Context ctx = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() {
                if (finalFBRes == true)
                {
                    // Stops the overall timeout again, which matters when this was reached from
                    // testTimerRunnable rather than testTimer.
                    timerRunnable.shutdownNow();
                    try {
                        // The passKey and failKey values are inserted as raw JSON text, so each
                        // must already be a valid JSON value such as a quoted string; a parse
                        // failure lands in the catch below and fails the test.
                        String jsonData = "[{\"caption\" : " + m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},"
                                + "{\"caption\" :" + m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]";
                        JSONArray optionsJson1 = new JSONArray(jsonData);
                        ResponseCallback callback = new ResponseCallback() {

                            @Override
                            public void onResponse(JSONObject arg0) {
                                // Only the option with id 1 passes; a missing or non-numeric id
                                // leaves answer at 0, which counts as a fail.
                                int answer = 0;
                                try {
                                    answer = Integer.parseInt(arg0.getString("id"));
                                } catch (Exception e) {
                                    LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (DisplayTestMessage) [onResponse] Exception: ", e));
                                }
                                boolean testResult = (answer == 1);
                                TestDone(testResult, false);

                            }
                        };
                        // Started before askUser so an unanswered question ends the test as a
                        // timeout after alertTimeout seconds through testTimerRunnable's else
                        // branch.
                        alertTimer = Executors.newSingleThreadScheduledExecutor();
                        alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                        mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.getString("askDescription"), "normal", optionsJson1, callback, ctx);
                        // Closing the camera once the question is up stops the repeating request
                        // and so turns the torch off.
                        closeCamera();
                    } catch (Exception e) {
                        LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (DisplayTestMessage) [mce_run] Exception: ", e));
                        TestDone(false, false);
                    }
                }
            }
        });
    }

    /**
     * Can be called repeatedly: the null checks and the reset to null make later calls no-ops.
     */
    private void closeCamera() {
        if (mCameraDevice != null)
            mCameraDevice.close();
        if (mSession != null)
            mSession.close();
        mCameraDevice = null;
        mSession = null;
    }

    /**
     * onOpened continues the start sequence by building the session; on disconnect or error the
     * device is stored only so cleanup can close it, and the test then ends as ABORTED unless
     * bIsTestCanceled was already set.
     */
    public final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            mCameraDevice = camera;
            internalOnTestCancel();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            mCameraDevice = camera;
            internalOnTestCancel();
        }
    };

    /**
     * The session needs at least one output, so an offscreen SurfaceTexture serves as the preview
     * target and nothing is displayed; CONTROL_AE_MODE_ON leaves the FLASH_MODE setting in effect,
     * so TORCH holds the flash on.
     */
    private void createCaptureSession() {
        try {
            LogUtil.logDebugAlt("createCaptureRequest");
            mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

            ArrayList<Surface> surfaces = new ArrayList<>();
            SurfaceTexture surfaceTexture = new SurfaceTexture(1);
            // getSmallestSize throws IllegalStateException when the camera lists no SurfaceTexture
            // sizes, and this method's catch does not handle it.
            Size smallestSize = getSmallestSize(mCameraDevice.getId());
            surfaceTexture.setDefaultBufferSize(smallestSize.getWidth(), smallestSize.getHeight());
            Surface surface = new Surface(surfaceTexture);
            surfaces.add(surface);
            mBuilder.addTarget(surface);
            // Session callbacks arrive on the main looper.
            mCameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mSession = session;
                            try {
                                // The repeating request keeps the torch lit until the session or
                                // device is closed; no capture callback is passed because frames
                                // are never read.
                                mSession.setRepeatingRequest(mBuilder.build(), null, null);
                            } catch (CameraAccessException e) {
                                LogUtil.logError(StringConcat.describeErrorAlt("[CameraFlashTest2][onConfigured] Exception: ", e));
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {

                        }

                    },
                    new Handler(Looper.getMainLooper()));
        } catch (CameraAccessException e) {
            LogUtil.logError(StringConcat.describeErrorAlt("[CameraFlashTest2][createCaptureRequest] Exception: ", e));
        }
    }

    /**
     * Matches by LENS_FACING value rather than by camera id: id is parsed to an int and compared
     * with the facing constant, so "1" selects the first camera with LENS_FACING_BACK and returns
     * its FLASH_INFO_AVAILABLE. No match, a non-numeric id, a null characteristic or any camera
     * error gives false.
     */
    private boolean deviceHasFlash(String id) {
        try {
            for (String cameraID : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == Integer.parseInt(id)) {
                    return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
        } catch (Exception e) {
            LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (deviceHasFlash) Exception: ", e));
        }
        return false;
    }

    /**
     * Keeps a candidate and replaces it only with a size no larger in both dimensions. For
     * 1920x1080, 640x480, 720x360 the result is 640x480, since 720x360 is wider; a size smaller in
     * only one dimension never replaces the candidate.
     */
    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException(
                    StringConcat.joinArgs("Camera ", cameraId, "doesn't support any outputSize."));
        }
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    private boolean hasCameraPermission() {
        int availability = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return availability == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Attemps to open a camera
     */
    @SuppressLint("MissingPermission")
    private void openCamera(String id) {
        // Opening is asynchronous and reports to mStateCallback; with a null handler that callback
        // runs on the calling thread's looper. CAMERA permission was already checked in
        // internalOnTestStart, and a CameraAccessException only logs, leaving the timers to end
        // the test.
        try {
            manager.openCamera(id, mStateCallback, null);
        } catch (CameraAccessException e) {
            LogUtil.logError(StringConcat.describeErrorAlt("[CameraFlashTest2] (openCamera) failed to open camera: ", e));
        }
    }

    /**
     * These defaults are set before OverrideTestDefaultParams can replace them from the start
     * parameters.
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = this.getString(R.string.camera_flash_test_header);
        m_testInsturcionsStr = this.getString(R.string.camera_flash_tes_instructions);
        m_testAskTitle = this.getString(R.string.camera_flash_tes_askHeader);
        m_testDescriptionStr = this.getString(R.string.camera_flash_tes_description);
        m_testParam1 = 12;
        m_testTimeout = 10;
        m_alertTimeout = 10;
    }

    /**
     * If either JSON key is missing, only a view that is still empty falls back to its default
     * string, so a title already set from JSON is kept.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (OverrideTexts) Exception: ", e));
            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }
            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    /**
     * The null checks let this run more than once, for example from a cancel after a timeout;
     * later calls only repeat the camera close, which is then a no-op.
     */
    public void cleanup() {
        m_bIsOnPauseCalledAfterTestDone = true;
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        if (alertTimer != null) {
            alertTimer.shutdownNow();
            alertTimer = null;
        }
        if (timerRunnable != null) {
            timerRunnable.shutdownNow();
            timerRunnable = null;
        }
        if (startFlash != null) {
            startFlash.shutdownNow();
            startFlash = null;
        }
        closeCamera();
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();

        // The reason is m_cancelMsg, which stays "" unless a start check or the back key set it.
        mDiagnosticsProxy
                .done(new DiagnosticsResultBuilder()
                        .result(bIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                        .reason(m_cancelMsg));
        this.finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();

        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        this.finish();
    }

    /**
     * Order matters: defaults, then overrides, then texts from the merged parameters; m_cancelMsg
     * and alertTimer are reset before any check can set them.
     */
    @Override
    public void internalOnTestStart(JSONObject jsonTestParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonTestParams);
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";
        alertTimer = null;

        if (!hasCameraPermission()) {
            m_cancelMsg = "Missing Permission";
        } else {
            Bundle b = getIntent().getExtras();
            // The extra holds a LENS_FACING value, not a camera id; getInt returns 0 when the key
            // is absent.
            int cameraIndex = b.getInt("cameraType");
            if (deviceHasFlash(String.valueOf(cameraIndex))) {
                timer = Executors.newSingleThreadScheduledExecutor();
                startFlash = Executors.newSingleThreadScheduledExecutor();
                timerRunnable = Executors.newSingleThreadScheduledExecutor();

                try {
                    // When testParam01 can't be read, getInt throws before anything is scheduled,
                    // so the catch schedules the 8-second default; the next block follows the same
                    // pattern with 15 seconds for timeout.
                    timer.schedule(testTimer, m_jsonTestParams.getInt("testParam01"), TimeUnit.SECONDS);
                    testparam01 = m_jsonTestParams.getInt("testParam01");
                } catch (Exception e) {
                    LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (internalOnTestStart) failed to schedule timer Exception: ", e));
                    timer.schedule(testTimer, 8, TimeUnit.SECONDS);
                    testparam01 = 8;
                }

                try {
                    timerRunnable.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
                    timeout = m_jsonTestParams.getInt("timeout");
                } catch (Exception e) {
                    LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (internalOnTestStart) failed to schedule timerRunnable Exception: ", e));
                    timerRunnable.schedule(testTimerRunnable, 15, TimeUnit.SECONDS);
                    timeout = 15;
                }

                try {
                    // Opens the first camera whose facing matches, then returns from every branch,
                    // so a camera that is not found or fails to open leaves the timers to end the
                    // test.
                    for (String cameraID : manager.getCameraIdList()) {
                        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraID);
                        int id = characteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (id == cameraIndex) {
                            openCamera(cameraID);
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (internalOnTestStart) failed to get camera id Exception: ", e));
                    return;
                }
            } else {
                m_cancelMsg = "Hardware isn't available";
            }

        }

        // Reached only when permission or flash hardware is missing, so the result is CANCELED
        // with m_cancelMsg as the reason.
        bIsTestCanceled = true;
        internalOnTestCancel();
    }

    /**
     * inTimeOut selects the timeout reason only for failures; testTimerRunnable passes true, so an
     * unanswered question reports TEST_TIMEOUT_REASON.
     */
    @Override
    public void internalTestDone(boolean result, boolean inTimeOut) {
        cleanup();

        if (result) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(inTimeOut ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));

        this.finish();
    }

	/* 
	 * Activity control
	 * */

    @Override
    public void onUserLeaveHint() {
        // Leaving the app ends the run as ABORTED unless bIsTestCanceled is set, with whatever
        // m_cancelMsg holds as the reason.
        super.onUserLeaveHint();
        isOnUserLeaveHintCalled = true;
        internalOnTestCancel();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; internalOnTestCancel finishes the activity itself.
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        // Obtained here because internalOnTestStart and the camera helpers use manager without a
        // null check.
        manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        header = (TextView) findViewById(R.id.generic_text_header);
        Typeface font = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(font);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        // Image loading failures are only logged, and the test still runs without the graphics.
        try {
            ImageView iconImageView = (ImageView) findViewById(R.id.generic_icon);
            ImageView fullImageView = (ImageView) findViewById(R.id.generic_image_full);
            SvgResource iconSVG = m_ResourceLoader.GetSVGResourceFromDevice("iconcamera.svg");
            SvgResource fullSVG = m_ResourceLoader.GetSVGResourceFromDevice("cameraflash.svg");
            iconImageView.setImageDrawable(iconSVG.createPictureDrawable());
            fullImageView.setImageDrawable(fullSVG.createPictureDrawable());
            // A software layer makes the picture-based drawables render in software.
            iconImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            fullImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError(StringConcat.describeError("[CameraFlashTest2] (onCreate) Exception: ", e));
        }

        // Readiness is signalled last, once the views that the start path writes to exist.
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection is consumed without action.
        return true;
    }
}
