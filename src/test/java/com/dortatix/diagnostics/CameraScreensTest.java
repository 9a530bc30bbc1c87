package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Build;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.dortatix.diagnostics.Camera.CameraFlashTest;
import com.dortatix.diagnostics.Camera.CameraFlashTest2;
import com.dortatix.diagnostics.Camera.CameraPictureTest;
import com.dortatix.diagnostics.Camera.CameraPictureTest2;
import com.dortatix.diagnostics.Camera.CameraVideoTest;
import com.dortatix.diagnostics.Camera.CameraVideoTest2;
import com.dortatix.diagnostics.Camera.FaceDetectorTest;
import com.dortatix.diagnostics.Camera.FaceDetectorTest2;
import com.dortatix.framework.services.device.helpers.diagnostics.DianogsticsHandler;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;
import com.dortatix.testing.DiagnosticsRun;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.io.File;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.FaceBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera test screens, each started by its test name; the cameras are Robolectric's
 * (ShadowCameraManager characteristics for the Camera2 screens that run on this API level,
 * ShadowCamera for the Camera1 screens started as on API 23 and below), the user answers through
 * the question dialog and the result is what the call settles with.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    private static final int YES = AlertDialog.BUTTON_POSITIVE;
    private static final int NO = AlertDialog.BUTTON_NEGATIVE;
    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;
    private static final int FRONT = CameraCharacteristics.LENS_FACING_FRONT;
    private Application app;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        Launcher.camera1 = false;
    }

    // The Camera1 screens (ActivityLauncher's choice on API 23 and below) start as it starts them
    // there: DianogsticsHandler runs the test with this class in ActivityLauncher's place.
    private static int sessions = 3000;

    public static class Launcher {
        static boolean camera1;

        public Launcher(int sessionId, DiagnosticsTestEnum test, Context ctx) {
            Class<?> screen;
            switch (test) {
                case CAMERA_FLASH_INTERACTIVE:
                case CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE:
                    screen = CameraFlashTest.class;
                    break;
                case CAMERA_REAR_CAMERA_INTERACTIVE:
                case CAMERA_FRONT_CAMERA_INTERACTIVE:
                    screen = CameraPictureTest.class;
                    break;
                case CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE:
                case CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE:
                    screen = CameraVideoTest.class;
                    break;
                default:
                    screen = FaceDetectorTest.class;
            }
            int cameraType = test.name().contains("FRONT") ? 1 : 0;
            ctx.startActivity(new Intent(ctx.getApplicationContext(), screen).putExtra("cameraType", cameraType)
                    .putExtra("sessionId", sessionId).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /** Starts a test by name: the device execute call (code 1), or the Camera1 start above. */
    private Promise start(String test, String... keyValues) throws JSONException {
        if (!Launcher.camera1) {
            return DiagnosticsRun.start(1, test, keyValues);
        }
        JSONObject params = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        Promise call = new Promise();
        new DianogsticsHandler((short) 1, ++sessions, app, call)
                .StartTestThread(params, Launcher.class, DiagnosticsTestEnum.valueOf(test));
        return call;
    }

    private static JSONObject result(Promise call) {
        return Launcher.camera1 ? (JSONObject) Framework.await(call).value : DiagnosticsRun.result(call);
    }


    private JSONObject run(String test, String... keyValues) throws JSONException {
        Promise call = start(test, keyValues);
        DiagnosticsRun.launched();
        return result(call);
    }

    private static void assertResult(String expected, String expectedReason, JSONObject result) throws JSONException {
        assertEquals(result.toString(), expected, result.getString("result"));
        if (expectedReason != null) {
            assertEquals(expectedReason, result.getJSONArray("extra").getJSONObject(0).getString("value"));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions.length > 0 ? permissions : new String[] {Manifest.permission.CAMERA});
    }

    /** A Camera2 camera: facing, flash, and its face detection modes (none: no face detection). */
    private void camera2(String id, int facing, boolean flash, int... faceModes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, faceModes);
        shadow.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, faceModes.length > 1 ? 5 : 0);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** A Camera1 camera at index 0 facing that way (Camera.CameraInfo.CAMERA_FACING_*). */
    private static void camera1(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
        Launcher.camera1 = true;
    }

    /** What the system does once a TextureView's surface is there (Robolectric draws none). */
    private static void textureAvailable(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 640, 480);
        idle();
    }

    private static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    @Test
    public void rearFlashLightsTheTorchThenAsksAndPassesOnYes() throws JSONException {
        grant();
        camera2("0", BACK, true);
        Promise call = start("CAMERA_FLASH_INTERACTIVE", "testParam01", "1", "timeout", "30");
        CameraFlashTest2 screen = (CameraFlashTest2) DiagnosticsRun.launched();
        idle();
        assertEquals("0", screen.mCameraDevice.getId());
        assertNotNull(screen.mSession);
        assertEquals((Integer) CaptureRequest.FLASH_MODE_TORCH, screen.mBuilder.build().get(CaptureRequest.FLASH_MODE));
        DiagnosticsRun.answer(YES);
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void flashIsCancelledWithoutPermissionOrWithoutAFlash() throws JSONException {
        camera2("0", BACK, true);
        camera2("1", FRONT, false);
        assertResult("cancelled", "Missing Permission", run("CAMERA_FLASH_INTERACTIVE"));
        grant();
        assertResult("cancelled", "Hardware isn't available", run("CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE"));
    }

    @Test
    public void camera1FlashTurnsTheTorchOnThenFailsOnNo() throws JSONException {
        grant();
        camera1(Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();

        Promise call = start("CAMERA_FLASH_INTERACTIVE", "testParam01", "1", "timeout", "30");
        CameraFlashTest screen = (CameraFlashTest) DiagnosticsRun.launched();
        long end = System.currentTimeMillis() + 5000;
        while (!Camera.Parameters.FLASH_MODE_TORCH.equals(screen.m_cam.getParameters().getFlashMode())
                && System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, screen.m_cam.getParameters().getFlashMode());
        DiagnosticsRun.answer(NO);
        assertResult("fail", "Test Failed", result(call));
    }

    @Test
    public void camera1FlashWithoutAFlashIsCancelled() throws JSONException {
        grant();
        camera1(Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertResult("cancelled", "Hardware isn't available", run("CAMERA_FRONT_CAMERA_FLASH_INTERACTIVE"));
    }

    @Test
    public void rearPictureCapturesThenAsksAndPassesOnYes() throws JSONException {
        grant();
        camera2("0", BACK, true);
        camera2("1", FRONT, false);
        Promise call = start("CAMERA_REAR_CAMERA_INTERACTIVE");
        CameraPictureTest2 screen = (CameraPictureTest2) DiagnosticsRun.launched();
        idle();
        textureAvailable(screen.mPreview);
        assertEquals("0", screen.mCameraDevice.getId());
        screen.findViewById(R.id.buttoncapture).performClick();
        assertTrue(screen.mbPictureTaken);
        screen.findViewById(R.id.buttoncapture_done).performClick();
        DiagnosticsRun.answer(YES);
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void pictureIsCancelledWhenTheCameraIsMissingOrWithoutPermission() throws JSONException {
        camera2("0", BACK, true);
        assertResult("cancelled", "Missing Permission", run("CAMERA_REAR_CAMERA_INTERACTIVE"));
        grant();
        assertResult("cancelled", "Hardware isn't available", run("CAMERA_FRONT_CAMERA_INTERACTIVE"));
    }

    @Test
    public void camera1PictureWritesThePhotoToItsFileAndAsks() throws JSONException {
        grant();
        camera1(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Promise call = start("CAMERA_FRONT_CAMERA_INTERACTIVE");
        CameraPictureTest screen = (CameraPictureTest) DiagnosticsRun.launched();
        surfaceCreated(screen.mPreview);
        screen.findViewById(R.id.buttoncapture).performClick();
        File photo = screen.mCurrentPictureFile;
        assertTrue(photo.exists());
        screen.findViewById(R.id.buttoncapture_done).performClick();
        DiagnosticsRun.answer(NO);
        assertResult("fail", "Test Failed", result(call));
        assertTrue(!photo.exists());
    }

    @Test
    public void camera1PictureAnsweredAfterTheOverallTimeoutPasses() throws JSONException {
        grant();
        camera1(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Promise call = start("CAMERA_FRONT_CAMERA_INTERACTIVE", "timeout", "2", "alertTimeout", "30");
        CameraPictureTest screen = (CameraPictureTest) DiagnosticsRun.launched();
        surfaceCreated(screen.mPreview);
        screen.findViewById(R.id.buttoncapture).performClick();
        screen.findViewById(R.id.buttoncapture_done).performClick();
        // The user looks at the photo for longer than the overall timeout before answering.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.yield();
        }
        DiagnosticsRun.answer(YES);
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void frontVideoRecordsPlaysBackThenAsksAndPassesOnYes() throws JSONException {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        camera2("0", BACK, true);
        camera2("1", FRONT, false);
        Promise call = start("CAMERA_FRONT_CAMERA_VIDEO_INTERACTIVE");
        CameraVideoTest2 screen = (CameraVideoTest2) DiagnosticsRun.launched();
        idle();
        textureAvailable(screen.mTextureView);
        assertEquals("1", screen.mCameraDevice.getId());
        View record = screen.findViewById(R.id.captrueVideoButton);
        record.performClick();
        assertFalse(record.isEnabled()); // no second tap until the recording session runs
        idle();
        assertTrue(screen.mbRecording);
        assertTrue(record.isEnabled());
        record.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.videoView).getVisibility());
        DiagnosticsRun.answer(YES);
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void videoIsCancelledWithoutMicrophonePermission() throws JSONException {
        grant();
        camera2("0", BACK, true);
        assertResult("cancelled", "Missing Permission", run("CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE"));
    }

    @Test
    public void camera1VideoRecordsThenFailsOnNo() throws JSONException {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        camera1(Camera.CameraInfo.CAMERA_FACING_BACK);
        Promise call = start("CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE");
        CameraVideoTest screen = (CameraVideoTest) DiagnosticsRun.launched();
        View record = screen.findViewById(R.id.captrueVideoButton);
        record.performClick();
        assertTrue(screen.mbRecording);
        record.performClick();
        DiagnosticsRun.answer(NO);
        assertResult("fail", "Test Failed", result(call));
    }

    @Test
    public void frontFaceDetectorPassesOnceTheCameraSeesAFace() throws JSONException {
        grant();
        camera2("0", BACK, true, 0, 1);
        camera2("1", FRONT, false, 0, 1);
        Promise call = start("CAMERA_FRONT_FACE_DETECTOR");
        FaceDetectorTest2 screen = (FaceDetectorTest2) DiagnosticsRun.launched();
        idle();
        textureAvailable(screen.mView);
        assertEquals("1", screen.mCameraDevice.getId());
        screen.mCaptureCallback.onCaptureCompleted(screen.mSession, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.STATISTICS_FACES, new Face[] {FaceBuilder.newBuilder().setBounds(new Rect(0, 0, 100, 100)).setScore(90).build()}).build());
        idle();
        screen.mFaceView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void faceDetectorIsCancelledWithoutPermissionOrFaceDetection() throws JSONException {
        camera2("0", BACK, true);
        assertResult("cancelled", "Permission Not Granted", run("CAMERA_REAR_FACE_DETECTOR"));
        grant();
        assertResult("cancelled", "Device doesn't support Face Detection", run("CAMERA_REAR_FACE_DETECTOR"));
    }

    @Test
    public void camera1FaceDetectorPassesOnAHardwareFace() throws JSONException {
        grant();
        camera1(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera camera = Camera.open(0);
        camera.getParameters().set("max-num-detected-faces-hw", 1);
        camera.release();
        Promise call = start("CAMERA_REAR_FACE_DETECTOR");
        FaceDetectorTest screen = (FaceDetectorTest) DiagnosticsRun.launched();
        surfaceCreated(screen.mView);
        screen.faceDetectionListener.onFaceDetection(new Camera.Face[] {new Camera.Face()}, screen.mCamera);
        screen.mFaceView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertResult("pass", "Test Success", result(call));
    }

    @Test
    public void aCameraThatOpensAfterTheScreenEndedIsClosed() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        camera2("0", BACK, true, 0, 1);
        for (String test : new String[] {"CAMERA_REAR_CAMERA_INTERACTIVE", "CAMERA_REAR_CAMERA_VIDEO_INTERACTIVE", "CAMERA_REAR_FACE_DETECTOR"}) {
            Promise call = start(test);
            TestLibraryActivity screen = (TestLibraryActivity) DiagnosticsRun.launched();
            idle();
            screen.internalOnTestCancel(); // the user left: the screen is cleaned up and ends
            result(call);
            CameraDevice[] late = {null};
            ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).openCamera("0", new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice camera) { late[0] = camera; }
                public void onDisconnected(CameraDevice camera) { }
                public void onError(CameraDevice camera, int error) { }
            }, null);
            idle();
            ((CameraDevice.StateCallback) ReflectionHelpers.getField(screen, "mStateCallback")).onOpened(late[0]);
            assertTrue(test, (Boolean) ReflectionHelpers.getField(Shadow.extract(late[0]), "closed"));
        }
    }
}
