/*
 * Runs an interactive camera check: it opens the camera whose id arrives in the "cameraType"
 * intent extra, shows a live preview, lets the user take one picture, displays it and then asks
 * the user to pass or fail it, reporting the outcome through mDiagnosticsProxy. onCreate opens the
 * camera and adds a CameraPreview, whose surfaceCreated sets focus, starts the preview and calls
 * startTestRoutine to wire the capture button. internalOnTestStart loads parameters, registers the
 * broadcast receiver and starts the overall timeout. A capture leads to mPictureCallback, then the
 * done button or the broadcast leads to askUserForResult and finally internalTestDone. Every exit
 * path runs cleanup, which cancels toasts and timers, deletes the saved picture and releases the
 * camera.
 */
package com.dortatix.diagnostics.Camera;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CameraPictureTest extends TestLibraryActivity implements DiagnosticsInterface
{
    public Context				mContext				= null;
    public androidx.localbroadcastmanager.content.LocalBroadcastManager				localBroadcastManager	= null;
    public Camera				mCamera					= null;
    public SurfaceView			mPreview				= null;
    public FrameLayout			mPreviewLayout			= null;
    public ImageView			mPictureView			= null;
    public RelativeLayout		layoutSkip				= null;
    public Camera.Parameters	mnCameraParameters		= null;
    public Bitmap				mBitmap					= null;
    /**
     * Camera id passed to Camera.open and Camera.getCameraInfo; the value 1 also selects the
     * front-camera question title in InitTestDefaultParams.
     */
    public int					mCameraType				= 0;
    /**
     * Once true, further capture clicks are ignored and tap-to-focus and pinch zoom stop working.
     */
    public boolean				mbPictureTaken			= false;
    /**
     * Makes cleanup run its body only once, however many exit paths call it.
     */
    public boolean				mbFinishedCleanup		= false;
    public String				mstrToastText			= null;
	public ScaleGestureDetector mScaleDetector			= null;
	public ScaleGestureDetector	mScaleDetectorBitmap	= null;
	/**
	 * Finger spacing seen on the previous two-finger move; it starts at 0, so the first move with
	 * any spacing zooms in one step.
	 */
	public float 				mDist 					= 0;
	public float 				mScaleFactor 			= 0;
	public Matrix 				mMatrix 				= new Matrix();
	public File 				mCurrentPictureFile 	= null;


    public CountDownTimer		mToastTimer				= null;
    public CountDownTimer		mToastTimer2			= null;
	/**
	 * The timers and the toast are static, so they are shared by every instance of this activity
	 * in the process.
	 */
	public static ScheduledExecutorService mAlertTimeoutTimer	= null;
	public static ScheduledExecutorService mTimeoutTimer		= null;
    public static Toast mToast							= null;




    /**
     * Fills the default texts and a 20 second timeout; it reads mCameraType, so the question title
     * depends on that id being set first.
     */
    @Override
	public void InitTestDefaultParams()
	{
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.camera_picture_test_header);
		m_testInsturcionsStr = getString(R.string.camera_picture_test_instructions);
		m_testDescriptionStr = getString(R.string.camera_picture_test_description);
        m_testParam1 = getString(R.string.camera_front_toast1);
        m_testParam2 = getString(R.string.camera_front_toast2);
        m_testAskTitle = mCameraType == 1 ? getString(R.string.camera_picture_front_test_askHeader) : getString(R.string.camera_picture_rear_test_askHeader);
		m_testTimeout = 20;
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject jsonObject)
	{
		super.OverrideTestDefaultParams(jsonObject);
	}
	
	/**
	 * Copies testParam01 and testParam02 into the two on-screen hint views; a missing key leaves
	 * the view empty.
	 */
	public void OverrideTexts()
    {
        ((TextView)findViewById(R.id.toast1)).setText(m_jsonTestParams.optString("testParam01", ""));
        ((TextView)findViewById(R.id.toast2)).setText(m_jsonTestParams.optString("testParam02", ""));
    }

    /** A safe way to get an instance of the Camera object. */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private boolean safeCameraOpen(int nCameraType)
    {
        boolean  qOpen = false;

        // Any camera this activity still holds is released first, and any exception from
        // Camera.open is logged and turns into a false result.
        try
        {
            releaseCameraAndPreview();
            
            mCamera = Camera.open(nCameraType); // attempt to get a Camera instance
            qOpen = (mCamera != null);
            if (qOpen)
            {
            	// Orientation is set only after a successful open because it calls methods on
            	// mCamera.
            	setCameraDisplayOrientation();
            }
        }
        catch (Exception e)
        {
			LogUtil.logDebugAlt("[CameraPictureTest] (safeCameraOpen) Failed Opening Camera Object, Exception: " + e);
        }

        LogUtil.logDebugAlt("[CameraPictureTest] (safeCameraOpen) Opening Camera: " + nCameraType + " , Result: " + qOpen);

        return qOpen;
    }

	/**
	 * Called from CameraPreview.surfaceCreated once the preview is running, so the capture button
	 * is wired only when a preview exists.
	 */
	public void startTestRoutine()
    {
		LogUtil.logDebugAlt("[CameraPictureTest] Starting Test Routine");
		FrameLayout cpmPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
		// A tap asks for one autofocus pass before the picture is taken; returning false lets the
		// touch continue to other handlers.
		cpmPreviewLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					if (!mbPictureTaken && mCamera != null)
					{
						mCamera.autoFocus(null);
					}
				}
				catch (Exception exp)
				{
					LogUtil.logError("[CameraPictureTest] (onTouch) Exception: " + exp);
				}
				return false;
			}
		});


		final ImageButton btnCapture = (ImageButton) findViewById(R.id.buttoncapture);


		try
		{
			// The capture icon comes from an SVG resource; if parsing fails the error is logged
			// and the button keeps its layout drawable.
			btnCapture.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("icon_camera_24.svg").createPictureDrawable());
			btnCapture.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
		catch (Exception exp)
		{
			LogUtil.logError("[CameraPictureTest] failed to parse SVG File, Exception: " + exp);
		}


		if (mCamera != null)
		{
			// Cached so onTouchEvent can check zoom support without querying the camera on each
			// touch.
			mnCameraParameters = mCamera.getParameters();

			btnCapture.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!mbPictureTaken )
					{
						// Disabled at once so a second tap cannot start another capture while this
						// one is in progress.
						btnCapture.setEnabled(false);

						boolean qHadError = false;
						LogUtil.logDebugAlt("[CameraPictureTest] (onClick) Taking Picture");

						// Reopen the camera if it was released before taking the picture
						if(mCamera == null)
							safeCameraOpen(mCameraType);

						if(mCamera != null)
						{
							Camera.Parameters	mnTmpCameraParameters = mCamera.getParameters();
							List<Camera.Size> sizes = mnTmpCameraParameters.getSupportedPictureSizes();

							// Uses the first entry of the supported picture size list, in whatever
							// order the camera driver reports them.
							mnTmpCameraParameters.setPictureSize(sizes.get(0).width, sizes.get(0).height);

							mCamera.setParameters(mnTmpCameraParameters);

							try
							{
								// The picture arrives asynchronously in mPictureCallback; the
								// capture button is swapped for the done button right after the
								// request.
								mCamera.takePicture(null, null, mPictureCallback);
								btnCapture.setVisibility(Button.GONE);

								final Button btnCaptureDone = (Button)findViewById(R.id.buttoncapture_done);
								btnCaptureDone.setVisibility(Button.VISIBLE);
								// Pressing done stops the overall timeout so it cannot fail the
								// test while the user is answering.
								btnCaptureDone.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
										askUserForResult(true);
									}
								});

							}
							catch (Exception e)
							{
								LogUtil.logDebugAlt("[CameraPictureTest] (onClick) Camera Failed taking Picture, Exception: " + e);
								qHadError = true;
							}
							// Set even when takePicture threw, so later clicks are ignored and the
							// error path below ends the test as a plain failure.
							mbPictureTaken = true;
							if (mToastTimer != null)
							{
								mToastTimer.cancel();
							}


							if (qHadError)
							{
								internalTestDone(false, false);
							}
						}
					}
				}
			});

		}
		else
		{
			finishHardwareIsntAvailable();
		}
    }

    /**
     * Builds the screen, opens the requested camera and, on success, attaches the preview surface
     * whose callbacks drive the rest of the test.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_picture_test);
        mContext = this;
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        mPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        mPictureView = (ImageView) findViewById(R.id.camera_picture);
        mCameraType = this.getIntent().getExtras().getInt("cameraType");
        layoutSkip = (RelativeLayout) findViewById(R.id.layout_capture);

        boolean qOpen = safeCameraOpen(mCameraType);
        // ready is reported whether or not the camera opened, before a failed open finishes the
        // activity.
        mDiagnosticsProxy.ready();

        if (!qOpen)
        {
        	finishHardwareIsntAvailable();
        }
        else
        {
        	try
        	{
	        	mnCameraParameters = mCamera.getParameters();
	        	mPreview = new CameraPreview(mContext);
	            mPreviewLayout.addView(mPreview);
			} catch (Exception e) {
				LogUtil.logDebugAlt("[CameraPictureTest] (onCreate) Exception: " + e);
			}
        }
    }
    
    

    /**
     * Reports CANCELED with a hardware reason; the extra release still runs when cleanup had
     * already been done and so did nothing.
     */
    private void finishHardwareIsntAvailable()
    {
		cleanup();
		if (mDiagnosticsProxy != null)
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
		}
		releaseCameraAndPreview();
		finish();
    	
    }

    /**
     * Shared tear-down for pause, destroy, completion, cancel and skip; the flag set at the end
     * makes repeat calls do nothing.
     */
    public void cleanup()
    {
    	if (!mbFinishedCleanup)
    	{
	
	        if (mToast != null)
	        {
	        	mToast.cancel();
	        }
			if (mToastTimer != null) mToastTimer.cancel();
			if (mToastTimer2 != null) mToastTimer2.cancel();
			// shutdownNow drops the pending timeout so it cannot call internalTestDone after the
			// test has ended.
			if (mTimeoutTimer != null) mTimeoutTimer.shutdownNow();
			if (mAlertTimeoutTimer != null) mAlertTimeoutTimer.shutdownNow();
			try
			{
				if (mCurrentPictureFile != null)
				{
					// The saved JPEG is deleted so each run leaves no picture behind in the app
					// files directory.
					mCurrentPictureFile.delete();
				}
			}
			catch (Exception exp)
			{
				LogUtil.logDebugAlt("[CameraPictureTest] (cleanup) Failed deleting Picture File, Exception: " + exp);
			}
			
	    	// Unregistering throws when the receiver was never registered, for example when the
	    	// test never started; that case is only logged.
	    	try {localBroadcastManager.unregisterReceiver(mbrBroadcastMessage);}catch(Exception e){LogUtil.logDebugAlt("[CameraPictureTest] Receiver not registered, Exception: " + e);}
	    	releaseCameraAndPreview();
	    	mbFinishedCleanup = true;
    	}
    }
    
	/**
	 * Stops the preview, then releases the camera; mCamera becomes null only when release
	 * succeeds, and each step's exception is logged on its own.
	 */
	private void releaseCameraAndPreview()
	{
		if (mCamera != null)
		{
			try
			{
				mCamera.stopPreview();
			}
			catch (Exception e)
			{
				LogUtil.logDebugAlt("[CameraPictureTest] (releaseCameraAndPreview) Failed releasing Camera Preview");
			}
			try
			{
				mCamera.release();
				mCamera = null;
			}
			catch (Exception e)
			{
				LogUtil.logDebugAlt("[CameraPictureTest] (releaseCameraAndPreview) Failed releasing Camera Object, Exception: " + e);
			}
		}
	}
    
    /**
     * Parameters are built in order: defaults first, then the JSON overrides, then the on-screen
     * texts read from the merged values.
     */
    @Override
    public void internalOnTestStart(JSONObject jsonObject)
    {
    	InitTestDefaultParams();
    	OverrideTestDefaultParams(jsonObject);
    	OverrideTexts();
    	m_bIsOnPauseCalledAfterTestDone = false;
    	// reviewImage sends this action, and mbrBroadcastMessage then stops the timeout and asks
    	// the user.
    	localBroadcastManager.registerReceiver(mbrBroadcastMessage, new IntentFilter("displayCameraMessage"));
    	mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
		m_cancelMsg = "";
    	
		if (mCamera != null)
		{
            LogUtil.logDebugAlt("[CameraPictureTest] (internalOnTestStart) Camera not null");

            try
            {
				// Fails the test as a timeout after the "timeout" value in seconds, 20 when
				// absent.
				mTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("timeout",20), TimeUnit.SECONDS);

				// A toast is shown only when testParam01 is non-empty.
				mstrToastText = m_jsonTestParams.optString("testParam01", "");
	            if (mstrToastText.length() > 0)
	            {
	            	LogUtil.logDebugAlt("[CameraPictureTest] (internalOnTestStart) Making Toast");
	                mToast =  Toast.makeText(CameraPictureTest.this, mstrToastText, Toast.LENGTH_SHORT);
	                // Waits for layout so the top and height of layoutSkip are known; with top
	                // 1500 and height 200 the toast sits 1300 pixels below the top.
	                layoutSkip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
						@Override
						public void onGlobalLayout() {
						    mToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, layoutSkip.getTop() - layoutSkip.getHeight());
						    // Re-showing the short toast every 100 ms for 4000 ms keeps it visible
						    // for about four seconds instead of the short duration.
						    mToastTimer = new CountDownTimer(4000, 100)
						    {
						        @Override
						        public void onTick(long millisUntilFinished)
						        {
						            mToast.show();
						        }
						        
						        @Override
						        public void onFinish()
						        {
						            mToast.show();
						        }
						    }.start();						    
						    // Removing the listener makes this placement and timer run only on the
						    // first layout pass.
						    layoutSkip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					});
	            }
            }
            catch (Exception e)
            {
            	LogUtil.logDebugAlt("[CameraPictureTest] (internalOnTestStart) Exception: " + e);
            }

		}
    }
    

	/**
	 * Only after a picture has been taken, it broadcasts to this activity's own receiver, which
	 * moves on to the pass or fail question, and hides the hint toast.
	 */
	public void reviewImage()
	{
		if(mbPictureTaken)
		{
			localBroadcastManager.sendBroadcast(new Intent("displayCameraMessage"));
            if (mToast != null) mToast.cancel();
		}
	}

	/**
	 * Does nothing when the argument is false; otherwise it builds the pass and fail choices and
	 * shows the question on the UI thread.
	 */
	private void askUserForResult(boolean fBRes){
		
		final boolean fLocalBRes = fBRes;

		runOnUiThread(new MCERunnable(mThrowableHandler) {
			
			@Override
			public void mce_run() {
				if (fLocalBRes){
					try
					{
						// The passKey and failKey values are inserted without quotes, so each must
						// already be a valid JSON value, such as a quoted string. Otherwise the
						// JSONArray constructor throws, no question is shown and the
						// test fails.
						JSONArray choices = new JSONArray("[{\"caption\" : " + m_jsonTestParams.optString("passKey") + ", \"id\" : \"1\"},{\"caption\" :" + m_jsonTestParams.optString("failKey") + ", \"id\" : \"2\"}]");
						ResponseCallback askCallback = new ResponseCallback()
						{
							@Override
							public void onResponse(JSONObject response)
							{
								// A missing or non-numeric id leaves 0, which counts as a failure;
								// only id "1" passes.
								int nChosenID = 0;
								try
								{
									nChosenID = Integer.parseInt(response.getString("id"));
								}
								catch (Exception ignored){}
								boolean qPassed = (nChosenID == 1);
								internalTestDone(qPassed, false);
							}
						};

						// start timeout time before ask
						if (mAlertTimeoutTimer != null) mAlertTimeoutTimer.shutdownNow();
						// A new executor replaces any earlier one; after "alertTimeout" seconds,
						// 10 when absent, mTimeoutRunnable fails the test as a timeout.
						mAlertTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
						if (mAlertTimeoutTimer != null)
							mAlertTimeoutTimer.schedule(mTimeoutRunnable, m_jsonTestParams.optInt("alertTimeout",10), TimeUnit.SECONDS);

						// getString throws when askTitle is absent, and the catch below then fails
						// the test without asking.
						mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), m_jsonTestParams.optString("askDescription"), "normal", choices, askCallback, mContext);
					}
					catch (Exception exp){ internalTestDone(false, false); }
				}
			}
		});

	}
    
    /**
     * Handles the "displayCameraMessage" broadcast sent by reviewImage; it assumes
     * internalOnTestStart already created mTimeoutTimer.
     */
    public final BroadcastReceiver mbrBroadcastMessage = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	LogUtil.logDebugAlt("[CameraPictureTest] In mbrBroadcastMessage");
        	mTimeoutTimer.shutdownNow();
        	if( mToast != null) mToast.cancel();

			askUserForResult(true);
        }
    };
    
	/**
	 * Scales the picture view by twice the detector's current factor; the factor is not
	 * accumulated, so a factor of 1.1 gives a 2.2 scale on that event.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		private ScaleListener() {}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			mScaleDetector = detector;
			
			mScaleFactor = detector.getScaleFactor(); 
			mScaleFactor *= 2.0f;
			mMatrix.setScale(mScaleFactor, mScaleFactor);
			mPictureView.setImageMatrix(mMatrix);
			return true;
		}
	
	}
	
	/**
	 * Builds a path in the app-private files directory named by the current time in milliseconds,
	 * such as <files dir>/<millis>.jpg.
	 */
	private File getOutputMediaFile()
	{
		String strOutputFile = getFilesDir().getAbsolutePath() + 
								File.separator + 
								System.currentTimeMillis() + 
								".jpg";
		
		return new File(strOutputFile);
	}



    @Override
    public void onDestroy()
    {
    	super.onDestroy();
  
    	cleanup();
    }
    
    /**
     * Pausing releases the camera through cleanup; the capture click reopens it if it finds
     * mCamera null.
     */
    @Override
    public void internalOnPause()
    {
    	cleanup();
    }
    
	/**
	 * Sets the preview rotation from the camera mounting angle and the current display rotation,
	 * using mCameraType as the camera id.
	 */
	public void setCameraDisplayOrientation()
	{
		int rotation,result;
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraType, info);
		rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		result = 0;

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Front cameras are mirrored, so the sum is negated: orientation 270 with display 90
			// gives (270+90)%360=0, then (360-0)%360=0.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		}
		else
		{
			// Back camera example: orientation 90 with display 270 gives (90-270+360)%360=180.
			result = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(result);
	}
    
    /**
     * Surface that shows the live preview; its callbacks start the preview and then the test
     * routine.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
    {

        @SuppressWarnings("deprecation")
        public CameraPreview(Context context)
        {
            super(context);
            LogUtil.logDebugAlt("[CameraPictureTest] (CameraPreview) In Constructor");
            getHolder().addCallback(this);
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            try
            {
            	if (mCamera != null)
	            {
	    			mCamera.setPreviewDisplay(holder);
		            mCamera.startPreview();
            	}
            }
            catch (Exception e)
            {
            	LogUtil.logDebugAlt("[CameraPictureTest] (surfaceChanged) Exception: " + e);
            }
            invalidate();
        }

        /**
         * Left empty; the camera is released by cleanup rather than here.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
        }

        /**
         * Chooses a focus mode in the order auto, then infinity, then fixed, starts the preview
         * and then hands over to startTestRoutine.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
        	boolean qIsTerminate = false;
            try
            {
                if (mCamera != null)
                {
                	boolean qHasAutoFocus = false;
                	boolean qHasInfinityFocus = false;
                    boolean qHasFixedFocus = false;

                    // Its own try block means a failed focus-mode query leaves all three flags
                    // false and the preview still starts.
                    try
                    {
                        for (String strCurrFocus: mCamera.getParameters().getSupportedFocusModes())
                        {
                    	
	                        if (strCurrFocus.equals(Camera.Parameters.FOCUS_MODE_AUTO))
	                        {
	                        	qHasAutoFocus = true;
	                        }
	                        else if (strCurrFocus.equals(Camera.Parameters.FOCUS_MODE_FIXED))
	                        {
	                            qHasFixedFocus = true;
	                        }
	                        else if (strCurrFocus.equals(Camera.Parameters.FOCUS_MODE_INFINITY))
	                        {
	                        	qHasInfinityFocus = true;
	                        }
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtil.logDebugAlt("[CameraPictureTest] (surfaceCreated) Exception in setting Camera Focus Params, Exception: " + e);
                    }

                    if (qHasAutoFocus || qHasInfinityFocus || qHasFixedFocus)
                    {
                    	Camera.Parameters nCamParams = mCamera.getParameters();
	                    if (qHasAutoFocus)
	                    {
	                    	nCamParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	                    }
	                    else if (qHasInfinityFocus)
	                    {
	                    	nCamParams.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
	                    }
	                    else if (qHasFixedFocus)
	                    {
	                    	nCamParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
	                    }
	                    mCamera.setParameters(nCamParams);
                    }
                    
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                }
            }
            catch (Exception e)
            {
            	// Any failure while starting the preview ends the test as hardware unavailable and
            	// skips startTestRoutine.
            	qIsTerminate = true;
            	finishHardwareIsntAvailable();
            }
            
            if (!qIsTerminate)
            {
            	LogUtil.logDebugAlt("[CameraPictureTest] (surfaceCreated) Starting Test Routine for Camera Test");
            	CameraPictureTest.this.startTestRoutine();
            }
        }
    }
    
    /**
     * Distance between the first two pointers, so it needs at least two; dx 30 and dy 40 give 50.
     */
    private float getFingerSpacing(MotionEvent event)
    {
         float x = event.getX(0) - event.getX(1);
         float y = event.getY(0) - event.getY(1);
         return (float)Math.sqrt(x * x + y * y);
    }
    
    
	/**
	 * Picture scaling applies once a bitmap exists; camera zoom applies only before capture, when
	 * zoom is supported and on a move with exactly two pointers.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int action = event.getAction();
		
		if (mBitmap != null)
		{
			mScaleDetectorBitmap = new ScaleGestureDetector(this, new ScaleListener());
    		mScaleDetectorBitmap.onTouchEvent(event);
		}
		if (!mbPictureTaken && mnCameraParameters.isZoomSupported() && action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2)
		{
			handleZoom(event);
		}
		return true;	
	}


    /**
     * Moves zoom one step per move event: with mDist 100, spacing 120, zoom 3 and max 10, zoom
     * becomes 4; equal spacing leaves it unchanged.
     */
    private void handleZoom(MotionEvent event) 
	{
        if(mCamera != null)
        {
	    	mnCameraParameters = mCamera.getParameters();
			if (mnCameraParameters != null)
			{
				int maxZoom = mnCameraParameters.getMaxZoom();
				int currZoom = mnCameraParameters.getZoom();
			
				float newDist = getFingerSpacing(event);
				if (newDist > mDist) 
				{
			    	//zoom in
					if (currZoom < maxZoom)
					{
						currZoom++;
					}
				} 
				else if (newDist < mDist)
				{
					//zoom out
					if (currZoom > 0)
					{
					    currZoom--;
					}
				}
				// Stored so the next move compares against this spacing rather than the starting
				// one.
				mDist = newDist;
				mnCameraParameters.setZoom(currZoom);
				mCamera.setParameters(mnCameraParameters);
			}
		}
	}
    
	/**
	 * Shared by the overall timeout and the answer timeout; either one ends the test as a failure
	 * with the timeout reason.
	 */
	public final Runnable mTimeoutRunnable = new MCERunnable(mThrowableHandler)
	{
		@Override
		public void mce_run()
		{
			internalTestDone(false, true);
		}
	};
	
	/**
	 * Marks the test done, tears down before reporting so no timer can fire a second result, then
	 * reports PASS or FAIL and finishes the activity.
	 */
	@Override
	public void internalTestDone(boolean qIsPassed, boolean qIsTimeout)
    {
    	m_bIsOnPauseCalledAfterTestDone = true;

    	cleanup();
    	if (qIsPassed)
    	{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
    	}
    	else	
    	{
			// The failure reason distinguishes a timeout from a user or capture failure.
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason((qIsTimeout) ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
    	}
		
    	this.finish();
	}

	/**
	 * Reports ABORTED with m_cancelMsg, which internalOnTestStart resets to an empty string.
	 */
	@Override
	public void internalOnTestCancel()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
		this.finish();
		
	}

	/**
	 * Reports SKIPPED with the standard reason after the same tear-down as the other exits.
	 */
	@Override
	public void internalOnTestSkip()
	{
		m_bIsOnPauseCalledAfterTestDone = true;
		
		cleanup();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		this.finish();
		
	}
	
	/**
	 * Writes the JPEG bytes to a new file, decodes it back through its file descriptor, shows the
	 * bitmap and freezes the preview.
	 */
	public Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
        	try
        	{
				LogUtil.logDebugAlt("[CameraPictureTest] (onPictureTaken) In Picture Callback");
	            mBitmap = null;
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inDither = false;
	            options.inPurgeable = true;
	            options.inInputShareable = true;
	            // A 32 KB scratch buffer for the decoder.
	            options.inTempStorage = new byte[32 * 1024];
	            
	            mCurrentPictureFile = getOutputMediaFile();
	            FileOutputStream out = new FileOutputStream(mCurrentPictureFile);
	            out.write(data);
	            out.close();
	       
	            FileInputStream fs = null;
	            
	            try
	            {
	                fs = new FileInputStream(mCurrentPictureFile);
	            }
	            catch (FileNotFoundException e)
	            {
					LogUtil.logError("[CameraPictureTest] (onPictureTaken) Exception: " + e);
	            }
	            
	            // When the file could not be opened, mBitmap stays null, so the view shows nothing
	            // and pinch scaling stays off.
	            if (fs != null)
	            {
	                try
	                {
	                    mBitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
	                }
	                catch (IOException e)
	                {
						LogUtil.logError("[CameraPictureTest] (onPictureTaken) failed to decode file descriptor: " + e);
	                }
	                finally
	                {
		                try
		    			{
		    			    fs.close();
		    			}
		    			catch (IOException e)
		    			{
							LogUtil.logError("[CameraPictureTest] (onPictureTaken) failed to close FileInputStream: " + e);
		    			}
	                }
	            }
				
	            if (mPictureView != null)
	            {
	                mPictureView.setImageBitmap(mBitmap);
	                mPictureView.setVisibility(View.VISIBLE);
	            }
	            LogUtil.logDebugAlt("[CameraPictureTest] (onPictureTaken) Stopping Preview");
				// Stopping the preview leaves the captured image as the only picture on screen
				// while the user decides.
				mCamera.stopPreview();
			}
        	catch (Exception e)
			{
				LogUtil.logError("[CameraPictureTest] (onPictureTaken) Exception 2: " + e);
			}
        }
    };

}
