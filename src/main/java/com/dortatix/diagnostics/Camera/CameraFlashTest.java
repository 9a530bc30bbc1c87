/*
 * Runs an interactive camera flash test. On start it opens the camera whose facing matches the
 * intent's "cameraType" extra and turns the flash on in torch mode, with a preview on the layout's
 * SurfaceView. After a delay it asks the user whether the flash lit. Single-thread scheduled
 * executors drive the timing: startFlash lights the torch, timer shows the question, timerRunnable
 * either shows it early or ends the test as a timeout, and alertTimer limits how long the question
 * waits. Each exit path runs cleanup, reports one result through mDiagnosticsProxy.done, then
 * calls finish.
 */
package com.dortatix.diagnostics.Camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.Camera.CameraUtils.CameraSurfaceCallback;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;
import androidx.core.content.ContextCompat;
import lib.graphics.svg.SvgResource;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.ABORTED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.CANCELED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.FAIL;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.PASS;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results.SKIPPED;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_FAILED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_PASSED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_SKIPPED_REASON;
import static com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;

public class CameraFlashTest extends TestLibraryActivity implements DiagnosticsInterface {


    public TextView header;
    public TextView mTextStatus;
    public SurfaceView m_preview;

    /**
     * Static, so it is shared by every instance of this activity. internalOnTestStart creates a
     * new executor on each start, and cleanup shuts it down.
     */
    public static ScheduledExecutorService timer;
    /**
     * Runs on the startFlash executor's worker thread, not the main thread.
     */
    public final Runnable startFlashRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            CameraFlash5Under();

        }
    };

    /**
     * Stays null until the user question is shown. testTimerRunnable uses that null to tell
     * whether the question is already open.
     */
    public ScheduledExecutorService alertTimer;
    public static ScheduledExecutorService startFlash;
    public static ScheduledExecutorService timerRunnable;
    /**
     * Delay in seconds before the question appears, read from "testParam01" and 8 if that key
     * fails. testTimerRunnable compares it with timeout.
     */
    public int testParam01;
    /**
     * Delay in seconds for timerRunnable, read from "timeout" and 15 if that key fails.
     */
    public int timeout;
    public static Context ctx;
    public boolean bIsFlashAvailable;
    /**
     * A zero-second delay, so the torch is scheduled to light as soon as the test starts.
     */
    public final int m_timeToFlashTesting = 0;
    public Camera m_cam = null;
    public CameraSurfaceCallback m_callback;
    /**
     * Fires testParam01 seconds after start. Shutting down timerRunnable first cancels its pending
     * timeout, so the question can open without the test also failing.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            timerRunnable.shutdownNow();
            DisplayTestMessage(true);
        }
    };
    public boolean bIsTestCanceled = false;

    /**
     * Re-checks the flash on the worker thread, switches it to torch mode and starts the preview.
     * Any camera exception cancels the whole test as missing hardware.
     */
    private void CameraFlash5Under() {
        try {
            bIsFlashAvailable = deviceHasFlash();
            if (bIsFlashAvailable) {
                Camera.Parameters p = m_cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                m_cam.setParameters(p);
                m_cam.startPreview();
            }
        } catch (Exception e) {
            LogUtil.logError("[CameraFlashTest] (CameraFlash5Under) Exception: " + e);
            TestCancelled();
        }
    }

    /**
     * Posts its work to the main looper because its callers run on executor threads. It does
     * nothing unless fBRes is true, and both callers pass true.
     */
    private void DisplayTestMessage(final boolean fBRes) {


        new Handler(Looper.getMainLooper()).
                post(new MCERunnable(mThrowableHandler) {
                    @Override
                    public void mce_run() {
                        if (fBRes) {
                            timerRunnable.shutdownNow();
                            try {
                                // passKey and failKey are spliced in unquoted, so each value must
                                // already be JSON value text. If the array does not parse, the
                                // catch logs and ends the test as a failure.
                                JSONArray answers = new JSONArray("[{\"caption\" : " +
                                        m_jsonTestParams.getString("passKey") + ", \"id\" : \"1\"},{\"caption\" :" +
                                        m_jsonTestParams.getString("failKey") + ", \"id\" : \"2\"}]");


                                // The user's pick comes back as an object whose "id" is the answer
                                // id built above.
                                ResponseCallback askCb = new ResponseCallback() {
                                    @Override
                                    public void onResponse(JSONObject obj) {
                                        int id;
                                        try {
                                            id = Integer.parseInt(obj.getString("id"));
                                        } catch (Exception e) {
                                            LogUtil.logError("[CameraFlashTest] (DisplayTestMessage) failed to parse int Exception: " + e);
                                            id = 0;
                                        }
                                        // Only answer "1" (the pass caption) passes. "2", or an id
                                        // that fails to parse and so becomes 0, fails without the
                                        // timeout reason.
                                        boolean testRes = id == 1;
                                        internalTestDone(testRes, false);
                                    }
                                };
                                // A non-null alertTimer marks the question as shown. When it fires
                                // after "alertTimeout" seconds, testTimerRunnable takes the
                                // timeout branch.
                                alertTimer = Executors.newSingleThreadScheduledExecutor();
                                alertTimer.schedule(testTimerRunnable, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
                                mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"),
                                        m_jsonTestParams.getString("askDescription"), "normal", answers, askCb, ctx);
                            } catch (Exception e) {
                                LogUtil.logError("[CameraFlashTest] (DisplayTestMessage) Exception: " + e);
                                internalTestDone(false, false);
                            }
                        }
                    }
                });
    }

    /**
     * Example with timeout 5 and testParam01 12: at 5 s, 5 < 12 and no question is open yet, so it
     * stops timer and asks early. When alertTimer fires this later, alertTimer is non-null, so the
     * test fails with the timeout reason.
     */
    public final Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            if (timeout < testParam01 && alertTimer == null) {
                timer.shutdownNow();
                DisplayTestMessage(true);
            } else {
                internalTestDone(false, true);
            }
        }
    };

    /**
     * Safe to run more than once: the camera block is guarded by the null check, and each executor
     * is checked before shutdown. Each result path calls it before reporting.
     */
    private void cleanup() {

        turnFlashOff();
        if (m_cam != null) {
            // m_callback is always assigned in internalOnTestStart right after m_cam, so it is set
            // whenever m_cam is. The callback gets null before the camera is released.
            m_callback.updateCallbackCamera(null);
            m_cam.stopPreview();
            m_cam.release();
            m_cam = null;
        }
        bIsFlashAvailable = false;
        // Set to true here; internalOnTestStart sets it back to false once permission is granted.
        m_bIsOnPauseCalledAfterTestDone = true;
        if (timer != null)
            timer.shutdownNow();
        if (alertTimer != null)
            alertTimer.shutdownNow();
        if (timerRunnable != null)
            timerRunnable.shutdownNow();
        if (startFlash != null)
            startFlash.shutdownNow();
    }

    //permission
    private boolean hasCameraPermission() {
        // Checks only the runtime CAMERA permission; a missing grant cancels the test in
        // internalOnTestStart.
        int cameraPer = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return cameraPer == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        m_testTitleStr = getString(R.string.camera_flash_test_header);
        m_testInsturcionsStr = getString(R.string.camera_flash_tes_instructions);
        m_testAskTitle = getString(R.string.camera_flash_tes_askHeader);
        m_testDescriptionStr = getString(R.string.camera_flash_tes_description);
        // Fallback values, set before OverrideTestDefaultParams applies the incoming parameters.
        m_testParam1 = 12;
        m_testTimeout = 10;
        m_alertTimeout = 10;
    }

    /**
     * If either JSON key fails, each view falls back to its default text only if it is still
     * empty. A title already set from JSON is kept.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            LogUtil.logError("[CameraFlashTest] (OverrideTexts) failed to set text from Json  Exception: " + e);

            if (header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    /**
     * Used when the camera or flash is unusable; always reports CANCELED with the hardware reason.
     */
    public void TestCancelled() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(CANCELED)
                .reason("Hardware isn't available"));
        finish();
    }

    /**
     * Returns false when no camera is open, when the current flash mode is null, or when the
     * supported modes are missing, empty or only "off". Only if all those checks pass does the
     * system flash feature decide.
     */
    public boolean deviceHasFlash() {
        if (m_cam == null)
            return false;

        Camera.Parameters p = m_cam.getParameters();
        String flashMode = p.getFlashMode();
        // Check if camera flash exists

        if (flashMode == null) {
            return false;
        }
        List<String> supportedFlashModes = p.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() ||
                (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
            return false;
        }
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * bIsTestCanceled is set only on the permission path, which reports CANCELED. The back key and
     * other callers leave it false and report ABORTED, with m_cancelMsg as the reason.
     */
    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(bIsTestCanceled ? CANCELED : ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(SKIPPED)
                .reason(TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject testParameters) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParameters);

        OverrideTexts();
        // Check permission:
        if (!this.hasCameraPermission()) {
            // The reason reported by internalOnTestCancel.
            m_cancelMsg = "Missing Permission";
            bIsTestCanceled = true;
            internalOnTestCancel();
            return;
        }
        m_bIsOnPauseCalledAfterTestDone = false;
        m_cancelMsg = "";
        // Clears any alertTimer from an earlier run so testTimerRunnable's null check starts
        // fresh.
        alertTimer = null;
        timer = Executors.newSingleThreadScheduledExecutor();
        startFlash = Executors.newSingleThreadScheduledExecutor();
        timerRunnable = Executors.newSingleThreadScheduledExecutor();
        Intent prevIntent = getIntent();
        Bundle prevExtras = prevIntent.getExtras();
        // Bundle.getInt returns 0 for a missing key, which equals CameraInfo.CAMERA_FACING_BACK. A
        // null extras bundle would throw here.
        int cameraType = prevExtras.getInt("cameraType");

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Every camera with the matching facing is opened in turn. Each new one replaces and
        // releases the previous one, so the last match stays open. A camera that fails to open is
        // logged and skipped.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraType) {
                try {
                    Camera opened = Camera.open(i);
                    if (m_cam != null)
                        m_cam.release();
                    m_cam = opened;
                } catch (RuntimeException e) {
                    LogUtil.logError("[CameraFlashTest] (internalOnTestStart) failed to open camera Exception:  " + e);
                }

            }
        }
        // Created even when m_cam is still null; the flash check below then cancels the test.
        m_callback = new CameraSurfaceCallback(m_cam);
        m_preview.getHolder().addCallback(m_callback);

        // This covers a null camera as well as a camera without flash: CANCELED, hardware missing.
        if (!deviceHasFlash()) {
            TestCancelled();
            return;
        }

        try {
            // The torch runs on another thread while this thread attaches the preview display.
            startFlash.schedule(startFlashRunnable, m_timeToFlashTesting, TimeUnit.SECONDS);
            m_cam.setPreviewDisplay(m_preview.getHolder());
        } catch (Exception e) {
            LogUtil.logError("[CameraFlashTest] (internalOnTestStart) failed to start flash Exception:  " + e);
        }
        try {
            // The timer is scheduled before testParam01 is stored. If the key is missing, getInt
            // throws first, so the fallback schedules 8 s and stores 8, keeping the two equal.
            timer.schedule(testTimer, m_jsonTestParams.getInt("testParam01"), TimeUnit.SECONDS);
            testParam01 = m_jsonTestParams.getInt("testParam01");
        } catch (Exception e) {
            LogUtil.logError("[CameraFlashTest] (internalOnTestStart) failed to start timer Exception:  " + e);
            timer.schedule(testTimer, 8, TimeUnit.SECONDS);
            testParam01 = 8;
        }
        try {
            // Same pattern as above with a 15 s fallback. With the defaults of 8 and 15, timer
            // fires first and shuts this executor down.
            timerRunnable.schedule(testTimerRunnable, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
            timeout = m_jsonTestParams.getInt("timeout");
        } catch (Exception e) {
            LogUtil.logError("[CameraFlashTest] (internalOnTestStart) failed to start timerRunnable Exception:  " + e);
            timerRunnable.schedule(testTimerRunnable, 15, TimeUnit.SECONDS);
            timeout = 15;
        }
    }

    /**
     * Timeout failures come only from testTimerRunnable; the answer callback and the JSON error
     * path pass false.
     */
    @Override
    public void internalTestDone(boolean testPass, boolean isTimeout) {
        cleanup();
        if (testPass)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(PASS)
                    .reason(TEST_PASSED_REASON));
        else
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(FAIL)
                    .reason(isTimeout ? TEST_TIMEOUT_REASON : TEST_FAILED_REASON));
        finish();
    }

    /**
     * Does not call super, so the activity is not closed by the back key alone; the test ends
     * through internalOnTestCancel instead.
     */
    @Override
    public void onBackPressed() {
        // Ignore default behavior
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        header = (TextView) findViewById(R.id.generic_text_header);
        m_preview = (SurfaceView) findViewById(R.id.surfaceView);
        // A font load failure here is not caught, unlike the image loading below.
        Typeface segoeUIFont_Regular = this.m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(segoeUIFont_Regular);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        // Missing images are only logged; the test still runs without them.
        try {
            ImageView iconImageView = (ImageView) findViewById(R.id.generic_icon);
            ImageView fullImageView = (ImageView) findViewById(R.id.generic_image_full);
            SvgResource icon = m_ResourceLoader.GetSVGResourceFromDevice("iconcamera.svg");
            SvgResource image = m_ResourceLoader.GetSVGResourceFromDevice("cameraflash.svg");
            iconImageView.setImageDrawable(icon.createPictureDrawable());
            fullImageView.setImageDrawable(image.createPictureDrawable());
            iconImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            fullImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            LogUtil.logError("[CameraFlashTest] (onCreate) Exception: " + e);
        }

        // Stored statically and passed to askUser as its context.
        ctx = this;
        // Signals readiness only after the views exist, since internalOnTestStart and
        // OverrideTexts use them.
        mDiagnosticsProxy.ready();
    }

    /**
     * Adds no items but returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every selection without acting on it.
        return true;
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        isOnUserLeaveHintCalled = true;
        // Turns the torch off but keeps the camera open; it is released only through cleanup.
        turnFlashOff();
    }

    /**
     * Safe to call when no camera is open. Camera errors are logged and ignored, so cleanup always
     * continues.
     */
    public void turnFlashOff() {
        try {
            if (m_cam != null)
            {
                Camera.Parameters p = m_cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                m_cam.setParameters(p);
            }

        } catch (Exception e) {
            LogUtil.logError("[CameraFlashTest] Exception (turnFlashOff): " + e);
        }
    }

}
