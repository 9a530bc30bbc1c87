/*
 * Runs a cellular signal-strength diagnostic that checks for telephony support and location
 * permission, then reads a dBm value from the first entry of the cell info list and compares it
 * with a threshold to report pass or fail. When no reading is available at start, a phone-state
 * listener keeps updating resultExtra, and the comparison runs three seconds later instead of at
 * once. Two static single-thread executors carry the comparison and a timeout that fails the test.
 * Every ending path runs cleanUp to stop both executors and unregister the listener before
 * reporting through mDiagnosticsProxy and finishing.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SignalStrengthActivity extends TestLibraryActivity implements DiagnosticsInterface{

    /**
     * Set only when the start reading is missing and the listener is registered; cleanUp uses it
     * to unregister, so it stays null otherwise.
     */
    public TelephonyManager m_telMgr = null;
    /**
     * Static, so these executors are shared by every instance of this class; each start replaces
     * them with new ones.
     */
    public static ScheduledExecutorService startSignalCheck;
    public static ScheduledExecutorService timer;
    public signalStrengthPhoneListner m_psListener;
    public ProgressBar spinner;
    /**
     * Latest signal reading in dBm, written by internalOnTestStart and by the listener and read by
     * signalStrengthRunnable; it starts at INIT_SIGNAL_VALUE.
     */
    public int resultExtra;
    public TextView header;
    public TextView mTextStatus;
    /**
     * Sentinel meaning no reading yet; it is below the default threshold of -112, so an unread
     * signal fails and is reported as not found.
     */
    public final int INIT_SIGNAL_VALUE = -114;
    /**
     * Seconds the comparison waits for the listener to deliver a reading when none was available
     * at start.
     */
    public final int m_timeToStartTesting = 3;
    public boolean isTestCanceled = false;

    /**
     * Each step has its own try, so one failure still lets the others run; shutdownNow also drops
     * a pending comparison or timeout, so no second result follows the first.
     */
    private void cleanUp() {
        try {
            if (startSignalCheck != null)
                startSignalCheck.shutdownNow();
        } catch (Exception ex) {
            LogUtil.logError("[SignalStrengthActivity] (Cleanup) failed to shutdown startSignalCheck");
        }

        try {
            if (timer != null)
                timer.shutdownNow();
        } catch (Exception ex) {
            LogUtil.logError("[SignalStrengthActivity] (Cleanup) failed to shutdown timer");
        }

        try {
            if (m_telMgr != null)
                m_telMgr.listen(m_psListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ex) {
            LogUtil.logError("[SignalStrengthActivity] (Cleanup) failed to unregister m_telMgr");
        }
    }

    /**
     * Fires when the timeout elapses and reports a failure flagged as a timeout.
     */
    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    /**
     * Compares resultExtra with the threshold: against the default -112, a reading of -73 dBm
     * passes, -113 fails as weak, and exactly -114 fails as not found.
     */
    public final Runnable signalStrengthRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            int diganosticResult = resultExtra;
            int signalThreshold = -112;
            // get signal threshold from the payload
            try {
                // A missing or non-integer testParam02 leaves the default -112.
                signalThreshold = m_jsonTestParams.getInt("testParam02");
            } catch (Exception e) {
                // default value is -112
            }

            if (diganosticResult >= signalThreshold) {
                m_cancelMsg = "Signal is Good";
                internalTestDone(true, false);
            } else {
                m_cancelMsg = "Signal is weak:("+ diganosticResult +"dBm)";
                if(diganosticResult == INIT_SIGNAL_VALUE)
                    m_cancelMsg = "Signal not found:("+ diganosticResult +"dBm)";
                internalTestDone(false, false);
            }
        }
    };

    /*
       override this method to initialize the default test params
     */
    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();
        // Default texts; OverrideTexts puts the payload's testTitle and testInstructions in their
        // place when they are present.
        m_testTitleStr = getString(R.string.signal_sterngth_header);
        m_testInsturcionsStr = getString(R.string.signal_sterngth_instructions);
        m_testTimeout = 40;
        m_testParam2 = -112; //param2 is signal strength threshold in dBm for which test result success
    }

    /**
     * If getString throws on either key, each view falls back to its default text only while it is
     * still empty, so a title already set from the payload is kept.
     */
    public void OverrideTexts() {
        try {
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception ex) {
            if(header.getText().equals(""))
                header.setText(m_testTitleStr);
            if (mTextStatus.getText().equals(""))
                mTextStatus.setText(m_testInsturcionsStr);
        }
    }

    /*
        Cleans up and reports the test as canceled or aborted
    */
    @Override
    public void internalOnTestCancel() {
        // Marks the test as ended before cleanup; every ending path sets this flag, and
        // internalOnTestStart clears it.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        // isTestCanceled is set only by the setup checks in internalOnTestStart; any other cancel
        // is reported as ABORTED.
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(isTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED)
                .reason(m_cancelMsg));
        finish();
    }

    /*
        Cleans up and reports the test as skipped
    */
    @Override
    public void internalOnTestSkip() {
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                .result(DiagnosticsResultBuilder.Results.SKIPPED)
                .reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    /*
        Reads the current cell signal and schedules the signal check and the test timeout
     */
    @Override
    public void internalOnTestStart(JSONObject jsonParams) {
        int diganosticResult = INIT_SIGNAL_VALUE;
        boolean isSetupSupported = false;
        TelephonyManager tel;

        // Order matters: defaults first, then the payload values over them, and only then the
        // texts, which read m_jsonTestParams.
        InitTestDefaultParams();
        OverrideTestDefaultParams(jsonParams);
        //need to overrided the default texts after loading the JSON test params
        OverrideTexts();
        m_bIsOnPauseCalledAfterTestDone = false;

        // Telephony support is checked before permission, so a device lacking both reports Not
        // Supported.
        if (!isDeviceSupported())
            m_cancelMsg = "Not Supported";
        else if (!hasLocationPermission(this))
            m_cancelMsg = "Missing Permission";
        else
            isSetupSupported = true;

        if (!isSetupSupported) {
            isTestCanceled = true;
            internalOnTestCancel();
        } else {
            // Reset to the sentinel before any reading is taken.
            this.resultExtra = INIT_SIGNAL_VALUE;
            load(spinner);

            startSignalCheck = Executors.newSingleThreadScheduledExecutor();
            timer = Executors.newSingleThreadScheduledExecutor();

            try {
                tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                // Only the first list entry is used; a null or empty list leaves the sentinel in
                // place and sends the test down the listener path.
                List<CellInfo> list = tel.getAllCellInfo();
                if (list != null && list.size() > 0) {
                    CellInfo info = list.get(0);
                    if (info.getClass().toString()
                            .contains("android.telephony.CellInfoWcdma")) {
                        CellInfoWcdma info1 = (CellInfoWcdma) list.get(0);
                        // The platform reports Integer.MAX_VALUE when the dBm value is
                        // unavailable, so that case keeps the sentinel.
                        if (info1 != null && info1.getCellSignalStrength().getDbm() != Integer.MAX_VALUE)
                            diganosticResult = info1.getCellSignalStrength()
                                    .getDbm();

                    } else if (info.getClass().toString()
                            .contains("android.telephony.CellInfoGsm")) {
                        CellInfoGsm info1 = (CellInfoGsm) list.get(0);
                        if (info1 != null)
                            diganosticResult = (info1.getCellSignalStrength()
                                    .getLevel() * 2) - 113;

                    } else if (info.getClass().toString()
                            .contains("android.telephony.CellInfoLte")) {
                        CellInfoLte info1 = (CellInfoLte) list.get(0);
                        if (info1 != null) {
                            diganosticResult = (info1.getCellSignalStrength()
                                    .getLevel() * 2) - 113;
                        }
                    }
                }

                // With a reading in hand the comparison runs at once; otherwise the listener is
                // registered and the comparison waits m_timeToStartTesting seconds for updates.
                if (diganosticResult != INIT_SIGNAL_VALUE) {
                    this.resultExtra = diganosticResult;
                    startSignalCheck.schedule(signalStrengthRunnable, 0, TimeUnit.SECONDS);
                } else {
                    m_psListener = new signalStrengthPhoneListner();
                    m_telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                    m_telMgr.listen(m_psListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    startSignalCheck.schedule(signalStrengthRunnable, m_timeToStartTesting, TimeUnit.SECONDS);
                }
                // The timeout comes from the payload's timeout key; if anything in the try throws,
                // the catch still arms a 40 second timeout.
                timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
            } catch (Exception ex) {
                LogUtil.logError("[SignalStrengthActivity] (onCreate) failed to schedule timer Exception: " + ex);
                // When the exception came before a comparison was scheduled, this timeout is the
                // only pending task, so the test ends as a timed-out failure.
                timer.schedule(testTimer, 40, TimeUnit.SECONDS);
            }
        }
    }

    /*
       Internal Implementation of TestDone
    */
    @Override
    public void internalTestDone(boolean bTestResult, boolean bTimeout) {
        // A pass reports m_cancelMsg as set by signalStrengthRunnable; a timed-out failure uses
        // the standard timeout reason instead.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        if (bTestResult) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.PASS)
                    .reason(m_cancelMsg));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder()
                    .result(DiagnosticsResultBuilder.Results.FAIL)
                    .reason(bTimeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : m_cancelMsg));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the view and signals readiness only; the measurement itself starts in
        // internalOnTestStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic_sec);
        header = (TextView)findViewById(R.id.generic_text_header_sec);
        Typeface font = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(font);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions_sec);

        spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
        spinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFAC2B"),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        // Stays hidden until load shows it when a measurement starts.
        spinner.setVisibility(View.GONE);

        // If the icon fails to load, the failure is logged and the test goes on without it.
        try {
            ImageView iv = (ImageView) findViewById(R.id.generic_icon_sec);
            iv.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
            iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception ex) {
            LogUtil.logError("[SignalStrengthActivity], (onCreate) failed to load SVGs");
        }

        mDiagnosticsProxy.ready();
    }

    private boolean isDeviceSupported()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private boolean hasLocationPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Converts GSM signal updates to dBm and stores them in resultExtra, which
     * signalStrengthRunnable reads when it runs.
     */
    public class signalStrengthPhoneListner extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            LogUtil.logDebugAlt("[SignalStrengthActivity] (onSignalStrengthsChanged) signal changed");
            int asu = signalStrength.getGsmSignalStrength();
            // The platform uses 99 for an unknown value, so that case keeps the earlier reading;
            // otherwise ASU 20 becomes 20*2-113 = -73 dBm.
            if (asu != 99)
                resultExtra = (asu * 2) - 113; // -> dBm
        }
    }

    public void load(View v) {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Stops the executors and the listener at once and records the reason, then hands over to
        // onTestCancel.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onTestCancelBackKey() {
        // Same steps as onBackPressed, for the back-key cancel path.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
}
