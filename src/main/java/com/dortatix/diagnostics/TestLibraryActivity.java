/*
 * Base activity that hosts one diagnostics test and routes its life cycle between Android
 * callbacks, the diagnostics service and the subclass. onCreate prepares the window, reads the
 * session ID and builds the DiagnosticsProxy. onTestStart then applies the JSON configuration,
 * wires the skip and abort buttons and hands off to internalOnTestStart. onTestCancel, onTestSkip
 * and TestDone each forward to their subclass hook at most once, and any Throwable goes to
 * handleThrowable, which reports CANCELED and finishes. The static m_jsonTestParams is filled by
 * calling InitTestDefaultParams before OverrideTestDefaultParams, and the static fields are shared
 * by every test activity in the process.
 */
package com.dortatix.diagnostics;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import lib.graphics.svg.SvgResource;
import app.util.text.concat.StringConcat;
import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * Base activity for diagnostics tests.
  *
  * Subclasses implement internalOnTestStart, internalOnTestCancel, internalOnTestSkip and
  * internalTestDone, and may override internalOnPause.
  */

public abstract class TestLibraryActivity extends Activity implements DiagnosticsInterface, DiagnosticsTestThrowableHandler {
    /**
     * Key of the boolean in the SET_BACK_BUTTON_DISABLED preferences; when it is true,
     * onBackPressed swallows the press.
     */
    public static final String DISABLED = "disabled";
    public static final String RESOURCE_FOLDER = "/data/local/tmp/hwd_res/";
    /**
     * Static, so it is shared across test activities; it stays null until InitTestDefaultParams
     * creates it.
     */
    public static JSONObject m_jsonTestParams;
    /**
     * Recomputed in onCreate from the keyguard state: true only when the device was locked as the
     * test opened.
     */
    public static boolean m_screenLock;

    /* Default start definition for a test */
    public String m_testTitleStr;
    public String m_testInsturcionsStr;
    public Object m_volumeLevel;
    public Object m_testParam1;
    public Object m_testParam2;
    public Object m_testParam3;
    public Object m_testParam4;
    public Object m_testParam5;
    public String m_testAskTitle;
    public String m_testDescriptionStr;
    public String m_testPassKeyStr;
    public String m_testFailKeyStr;
    public int m_testTimeout;
    public int m_alertTimeout;
    public static String m_cancelMsg;
    public boolean m_volumeIncrease;
    /* Default end definition for a test */

    public boolean m_bShowBottomToolbar = false;

    public static boolean m_bIsOnPauseCalledAfterTestDone; // Used to define if the test finished completely.

    public boolean isOnUserLeaveHintCalled = false;
    public static ResourcesLoader m_ResourceLoader;

    /**
     * Static, so the transparency choice from the last onTestStart stays visible to any later
     * instance.
     */
    public static boolean mShouldBeTransparent;
    /**
     * onPause clears this together with m_bIsOnPauseCalledAfterTestDone, so the next pause is
     * judged afresh.
     */
    public boolean m_bResumeWasCalled;
    public boolean m_bBlockOnPauseBackKeyPressed;
    public boolean m_bOnTestCancelledCalled;
    public boolean m_bOnTestSkipCalled;
    public boolean m_bTestDoneCalled;
    /**
     * Set in onCreate; onPause compares against it to ignore pauses in the first 1500 ms.
     */
    public long m_nTestStartTime;

    /**
     * Defaults to this activity, whose handleThrowable reports the failure and finishes.
     */
    public DiagnosticsTestThrowableHandler       mThrowableHandler = this;
    public DiagnosticsProxy                      mDiagnosticsProxy = null;

    public int                                   m_nSessionID;
    public boolean                               m_bShouldBlockBackButton = false;
    /**
     * Name of the private SharedPreferences file that onBackPressed reads on every press, so a
     * change takes effect without restarting the test.
     */
    public final String                          SET_BACK_BUTTON_DISABLED = "setBackButtonDisabled";
    public String                          		m_skipButtonText;

    /**
     * While true, onPause logs the interruption and skips internalOnPause and the abort check.
     */
    public boolean m_bShouldIgnoreTestInterruptions;


    @Override
    public void onBackPressed() {
        // The preference is read again on each press rather than cached, so the latest stored
        // value always applies.
        SharedPreferences preferences = getSharedPreferences(SET_BACK_BUTTON_DISABLED, Context.MODE_PRIVATE);
        m_bShouldBlockBackButton = preferences.getBoolean(DISABLED, false);
        if(m_bShouldBlockBackButton){
            LogUtil.logError("[TestLibraryActivity] (onBackPressed) blocking back button press ");
        } else {
            super.onBackPressed();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTitle("");
        // Start time for the 1500 ms grace period checked in onPause.
        m_nTestStartTime = System.currentTimeMillis();

        // Here we add the Diagnostics application to display above the Lock Screen.
        getWindow().addFlags(getTestWindowManagerFlags());

        // Lock the screen orientation during tests
        setOrientation(this);

        // The loader is a shared instance kept in a static field; setSvgAsImage depends on it
        // having been set here.
        m_ResourceLoader = ResourcesLoader.GetInstance(this);
        m_ResourceLoader.setResourceFolder(RESOURCE_FOLDER);

        // All the once-only guards are reset here, so each new activity instance can cancel, skip
        // and finish once.
        m_cancelMsg = "";
        m_bResumeWasCalled = false;
        m_bBlockOnPauseBackKeyPressed = false;
        m_bOnTestCancelledCalled = false;
        m_bOnTestSkipCalled = false;
        m_bTestDoneCalled = false;
        m_screenLock = true;

        try
        {
            // When there are no extras, getInt throws, the catch logs it, and m_nSessionID keeps
            // its default of 0 for the proxy.
            Bundle extras = (Bundle) this.getIntent().getExtras();
            m_nSessionID = extras.getInt("sessionId");
            logSpecific("Current Test Session ID: " + m_nSessionID);
        }
        catch (Exception ex)
        {
            logSpecific("Exception while trying to obtain Session ID in Test");
        }

        // Create Diagnostics Proxy
        this.mDiagnosticsProxy = new DiagnosticsProxy(m_nSessionID, this);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Overwrites the true set above, so m_screenLock reflects whether the keyguard is locked
        // right now.
        if ( keyguardManager != null &&
             keyguardManager.isKeyguardLocked() ) {
            m_screenLock = true;
        }
        else {
            m_screenLock = false;
        }

        m_bIsOnPauseCalledAfterTestDone = false;
        m_bShouldIgnoreTestInterruptions = false;
    }

    /**
     * Static so other activities can apply the same rule: on API 26 and 27 the orientation is left
     * unspecified, and on every other level it is locked to portrait.
     */
    public static void setOrientation(Activity _oActivity) {
        try {
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O
            || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) { //----> API level 26, 27
                _oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            else {
                _oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception ex) {
            LogUtil.logError(StringConcat.concat("[TestLibraryActivity] (setOrientation) Exception ", ex));
        }
    }

    /**
     * Flags that let the test window show above the lock screen, wake the display, dismiss the
     * keyguard and keep the screen on while the test runs.
     */
    public int getTestWindowManagerFlags() {
        return  (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public abstract void internalOnTestStart(JSONObject _oJSONTestParams);
    public abstract void internalOnTestCancel();
    public abstract void internalTestDone(boolean _bResult, boolean _bWithParams);
    public abstract void internalOnTestSkip();
    /**
     * Optional hook that onPause runs before its abort check; it is skipped during the grace
     * period or when interruptions are ignored.
     */
    public void internalOnPause() {}

    @Override
    public void onPause() {
        logSpecific("onPause Called");

        // A pause within 1500 ms of onCreate is ignored unless the user-leave flag is set; for
        // example, a pause at 1200 ms does nothing, while one at 1600 ms is handled.
        long nCurrentTime = System.currentTimeMillis();
        if ( (nCurrentTime - m_nTestStartTime >= 1500) ||
                (isOnUserLeaveHintCalled) ) {
            if (!m_bShouldIgnoreTestInterruptions) {
                try {
                    internalOnPause();

                    if (!m_bBlockOnPauseBackKeyPressed) {
                        logSpecific("m_bBlockOnPauseBackKeyPressed dislabed");

                        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // When the screen is off, as when the device sleeps, the test is not
                        // aborted.
                        boolean bIsScreenOn = powerManager.isInteractive();

                        try {
                            logSpecific("Screen On: " + bIsScreenOn + " m_bIsOnPauseCalledAfterTestDone is: " + m_bIsOnPauseCalledAfterTestDone);
                            // Check for aborts that were not reported since the test didn't call done.
                            if ((!m_bIsOnPauseCalledAfterTestDone) && bIsScreenOn) {
                                testAborted();
                            }
                        }
                        catch (Exception ex) {
                            try {
                            logSpecific("Exception in onPause: " + ex);
                            }
                            catch (Exception innEx) {
                                logSpecific("Exception in logging, onPause");
                            }
                        }
                        // Reset on pause flag so we will be able to detect pause calls.
                        if (m_bResumeWasCalled) {
                            m_bResumeWasCalled = false;
                            m_bIsOnPauseCalledAfterTestDone = false;
                        }
                    }
                } catch (Throwable ex) {
                    handleThrowable(ex);
                }
            }
            else
            {
                logSpecific("Detected activity interruption - Ignoring! because m_bShouldIgnoreTestInterruptions == true");
            }
        }
        // Called on every path, because Android requires the superclass onPause to run.
        super.onPause();
    }

    public void testAborted()
    {
        // Aborting goes through onBackPressed, so the back-button preference can stop an abort as
        // well.
        onBackPressed();
    }

    /**
     * Final so subclasses cannot skip the shared setup; their own start logic goes in
     * internalOnTestStart.
     */
    @Override
    public final void onTestStart(JSONObject jsonObject) {
            try
            {
                // Problems in this transparency block are only logged, and setup carries on; with
                // a null jsonObject the next try block fails instead and goes to handleThrowable.
                if (jsonObject.has("shouldBeTransparent")) {
                    mShouldBeTransparent = jsonObject.getBoolean("shouldBeTransparent");

                    if (mShouldBeTransparent) {
                        DiagnosticsMainLayoutMapper diagnosticsMainLayoutMapper = DiagnosticsMainLayoutMapper.getInstance();
                        // The main layout is looked up by the runtime subclass name, so each test
                        // class needs its own mapping.
                        RelativeLayout mainTestScreenView = diagnosticsMainLayoutMapper.findViewByString(this, this.getClass().getSimpleName());

                        if (mainTestScreenView != null) {
                            mainTestScreenView.setVisibility(View.GONE);
                            setTheme(R.style.ThemeTransparent);
                        }
                        else {
                            logSpecific("Failed to find view by string");
                        }
                    }
                }
                else{
                    logSpecific("shouldBeTransparent parameter is not configured");
                }
            }
            catch (Exception ex)
            {
                logSpecific("Failed to get transparent theme configuration: " + ex);
            }

        try {
                if (jsonObject.has("showFooter")) {
    				// "showFooter" takes precedence and defaults to false when present; otherwise
    				// "showBottomToolbar" decides, defaulting to true.
    				m_bShowBottomToolbar = jsonObject.optBoolean("showFooter" , false);
                }
                else {
    				m_bShowBottomToolbar = jsonObject.optBoolean("showBottomToolbar" , true);
    			}


            // The interruption flag is changed only when the key is present; otherwise it keeps
            // the false set in onCreate.
            if (jsonObject.has("shouldIgnoreTestInterruptions")) {
                m_bShouldIgnoreTestInterruptions = jsonObject.optBoolean("shouldIgnoreTestInterruptions",  false);
            }

            // The toolbar is set up before internalOnTestStart, so the subclass sees the buttons
            // already wired.
            initBottomToolbar(jsonObject);
            internalOnTestStart(jsonObject);
        } catch (Throwable throwable) {
            handleThrowable(throwable);
        }
    }


    private void initBottomToolbar(JSONObject jsonObject){
        if (!m_bShowBottomToolbar) {
            // INVISIBLE rather than GONE, so the hidden bar still takes its layout space.
            LinearLayout oLayoutBtns = (LinearLayout) findViewById(R.id.layout_btns);
            View         ovViewLine  = (View) findViewById(R.id.view_preview_linesep_btns);

            if (oLayoutBtns != null)
                oLayoutBtns.setVisibility(View.INVISIBLE);
            if (ovViewLine != null)
                ovViewLine.setVisibility(View.INVISIBLE);
        }

        // Captions and listeners are handled only when at least one of the two buttons exists in
        // the current layout.
        if( (findViewById(R.id.btn_diagnostics_skip) !=null) ||
        		(findViewById(R.id.btn_diagnostics_abort) !=null))
        {
        	TextView btnSkip 	= (TextView)findViewById(R.id.btn_diagnostics_skip);
        	TextView btnAbort 	= (TextView)findViewById(R.id.btn_diagnostics_abort);
        	
        	if (jsonObject != null) {
        		// Each caption has its own try block, so a bad or missing skip button does not
        		// stop the abort caption.
        		try {
        			if (jsonObject.has("skipButtonCaption")) {
        				m_skipButtonText = jsonObject.getString("skipButtonCaption");
        				btnSkip.setText(m_skipButtonText);
        			}
                } catch (Exception e) {
                    logSpecific(StringConcat.concat("Failed to handle skipButtonCaption: ", e));
                }
        		try {
        			if (jsonObject.has("abortButtonCaption")) {
        				String sAbortButtonCaption = jsonObject.getString("abortButtonCaption");
        				btnAbort.setText(sAbortButtonCaption);
        			}
        		} catch (Exception e) {
        			logSpecific(StringConcat.concat("Failed to handle abortButtonCaption: ", e));
        		}
        	}

        	if(null != btnSkip) {
            	// Skip goes through onTestSkip, so the once-only guard applies to button taps as
            	// well.
            	btnSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTestSkip();
                    }
                });
            }

        	if(null != btnAbort) {
            	btnAbort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DiagnosticsProxy diagnosticsProxy = TestLibraryActivity.this.mDiagnosticsProxy;

                        if (diagnosticsProxy != null) {
                            // Abort reports ABORTED with reason "AbortAll" and then finishes; with
                            // no proxy, the tap does nothing.
                            diagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason("AbortAll"));
                            finish();
                        }

                    }
                });
            }
        }
    }

    @Override
    public final void onTestCancel() {
        try
        {
            if (!m_bOnTestCancelledCalled)
            {
                // The flag is set before the hook runs, so a hook that throws still counts as the
                // one allowed cancel.
                m_bOnTestCancelledCalled = true;
                logSpecific("onTestCancel Called");
                internalOnTestCancel();
            }
            else
            {
                logSpecific("onTestCancel second call, ignoring");
            }
        } catch (Throwable Throwable) {
            handleThrowable(Throwable);
        }
    }

    @Override
    public void onTestCancelBackKey() {
        // The message is stored in a static field before cancelling, so internalOnTestCancel can
        // read why it was called.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestSkip() {
        try {
            if (!m_bOnTestSkipCalled) {
                // The same once-only pattern as onTestCancel, but this method is not final, so a
                // subclass can replace the guard.
                m_bOnTestSkipCalled = true;
                logSpecific("onTestSkip Called");
                internalOnTestSkip();
            } else {
                logSpecific("onTestSkip second call, ignoring");
            }
        } catch (Throwable throwable) {
            handleThrowable(throwable);
        }
    }

    public final void TestDone(boolean bResult, boolean bWithParams) {
        try
        {
            if (!m_bTestDoneCalled)
            {
                logSpecific("TestDone Called");
                internalTestDone(bResult, bWithParams);

                // The flag is set only after internalTestDone returns; if the hook throws,
                // handleThrowable reports CANCELED and a later call may run the hook again.
                m_bTestDoneCalled = true;
            }
        } catch (Throwable throwable) {
            handleThrowable(throwable);
        }
    }

    /**
     * Builds one line per stack frame, each prefixed and ending in CRLF; a null or empty trace
     * logs an empty string.
     */
    public static void logStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder stringBuilder = new StringBuilder();
        if (stackTrace != null && stackTrace.length > 0) {
            for (int i = 0; i < stackTrace.length; i++) {
                stringBuilder.append("[Exception Stack Trace] ");
                stringBuilder.append(stackTrace[i].toString());
                stringBuilder.append("\r\n");
            }
        }

        LogUtil.logError(stringBuilder.toString());
    }



    @Override
    public void handleThrowable(Throwable Throwable) {
        DiagnosticsProxy diagnosticsProxy = TestLibraryActivity.this.mDiagnosticsProxy;

        if (diagnosticsProxy != null) {
            // Every unhandled test error is reported as CANCELED with reason "Test Error"; only
            // the stack frames are logged, not the message.
            diagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Test Error"));
        } else {
            logSpecific("Diagnostics Proxy is null!");
        }

        logSpecific("Exception received in Test");
        try {
			logStackTrace(Throwable.getStackTrace());
		} catch (Exception ex) {
			logSpecific("Exception in printing stacktrace");
		}
        // Finish runs in its own try block, so a failure in reporting or logging still ends the
        // activity.
        try {
			finish();
		} catch (Exception ex) {
			logSpecific("Exception while finishing activity");
		}
    }

    private void logSpecific (String sTestMsg){
        // The runtime subclass name is added to the tag, so log lines show which test wrote them.
        LogUtil.logError(StringConcat.newBuilder("[TestLibraryActivity] [").append(this.getClass().getSimpleName()).append("] ").append(sTestMsg).toString());
    }

    /**
     * Writes the member default for a known key into m_jsonTestParams; an unknown key leaves it
     * unchanged. InitTestDefaultParams must have run first so that the object exists.
     */
    public void initTestJsonDefault(String argName)
    {
        try {
            switch(argName)
            {
			case "testTitle":
				m_jsonTestParams.put("testTitle", m_testTitleStr); break;
			case "testInstructions":
				m_jsonTestParams.put("testInstructions", m_testInsturcionsStr); break;
			case "testParam01":
				m_jsonTestParams.put("testParam01", m_testParam1); break;
			case "testParam02":
				m_jsonTestParams.put("testParam02", m_testParam2); break;
			case "volumeLevel":
				m_jsonTestParams.put("volumeLevel", m_volumeLevel); break;
			case "volumeIncrease":
				 m_jsonTestParams.put("volumeIncrease", m_volumeIncrease); break;
			case "askTitle":
				m_jsonTestParams.put("askTitle", m_testAskTitle); break;
			case "askDescription":
				m_jsonTestParams.put("askDescription", m_testDescriptionStr); break;
			case "passKey":
				m_jsonTestParams.put("passKey", m_testPassKeyStr); break;
			case "failKey":
				m_jsonTestParams.put("failKey", m_testFailKeyStr); break;
			case "timeout":
				m_jsonTestParams.put("timeout", m_testTimeout); break;
			case "alertTimeout":
				m_jsonTestParams.put("alertTimeout", m_alertTimeout); break;
		    default: break;
			}
        }
        catch (JSONException ex) {
            LogUtil.logError(StringConcat.concatAlt("[TestLibraryActivity] (initTestJsonDefault) Exception ", ex));
        }

    }

	public void initTestKey(String key, JSONObject jsonObject) {
		if (jsonObject.has(key)) {
			try {
				// The value is read as a string, with each "<br/>" turned into a newline:
				// "Press<br/>OK" becomes "Press\nOK", and a numeric timeout of 30 is stored as
				// "30".
				String parameter = (jsonObject.getString(key)).replaceAll("<br/>", "\n");
				m_jsonTestParams.put(key, parameter);
			} catch (Exception ex) {
                LogUtil.logError(StringConcat.concat("[TestLibraryActivity] (initTestKey) Exception ", ex));
			}

		} else {
			// When the key is absent, the default from InitTestDefaultParams is written instead.
			initTestJsonDefault(key);
		}
	}

    /**
     * Covers twelve keys; m_testParam3 to m_testParam5 have no key and are never written to the
     * JSON.
     */
    public void OverrideTestDefaultParams(JSONObject jsonObject) {
        initTestKey("testTitle", jsonObject);
        initTestKey("testInstructions", jsonObject);
        initTestKey("testParam01", jsonObject);
        initTestKey("testParam02", jsonObject);
        initTestKey("askTitle", jsonObject);
        initTestKey("askDescription", jsonObject);
        initTestKey("passKey", jsonObject);
        initTestKey("failKey", jsonObject);
        initTestKey("timeout", jsonObject);
        initTestKey("alertTimeout", jsonObject);

        // Volume keys
        initTestKey("volumeLevel", jsonObject);
        initTestKey("volumeIncrease", jsonObject);
    }

    public void InitTestDefaultParams(){

    	// A new static object replaces any earlier parameters, so this must run before
    	// OverrideTestDefaultParams.
    	m_jsonTestParams = new JSONObject();

        /* Default start definition for a test */
        m_testTitleStr          = "";
        m_testInsturcionsStr    = "";
        m_volumeLevel           =  new Object();
        m_testParam1            =  new Object();
        m_testParam2            =  new Object();
        m_testParam3            =  new Object();
        m_testParam4            =  new Object();
        m_testParam5            =  new Object();

        m_testAskTitle          = "";
        m_testDescriptionStr    = "";
        // The pass and fail labels come from string resources, so they follow the device language.
        m_testPassKeyStr        = getString(R.string.success);
        m_testFailKeyStr        = getString(R.string.fail);
        // Default timeouts: 60 for the test and 10 for the alert.
        m_testTimeout           = 60;
        m_alertTimeout          = 10;

        m_cancelMsg             = "";
        m_volumeIncrease        = true;
        /* Default end definition for a test */
    }

    // Loads an SVG either from a file on the device or from a base64 string and shows it in the view
    public ImageView setSvgAsImage(ImageView imageView, String svgSource, boolean bFromDevice) {
        SvgResource svgResource;
        if (bFromDevice) {
            svgResource = m_ResourceLoader.GetSVGResourceFromDevice(svgSource);
        } else {
            svgResource = m_ResourceLoader.base64StringToSVG(svgSource);
        }
        // Returns null and leaves the view unchanged when the SVG cannot be loaded; otherwise it
        // returns the same view it was given.
        if (svgResource == null) {
            logSpecific("(setSvgAsImage) svg is null");
            return null;
        }
        imageView.setImageDrawable(svgResource.createPictureDrawable());
        return imageView;
    }
}
