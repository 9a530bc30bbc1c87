/*
 * Checks that a device charges over USB after the cable is unplugged and plugged back in. At test
 * start it registers a power-disconnected receiver, which sets m_disconnected, and a
 * battery-changed receiver, which on each broadcast asks isConnected for the plug type: USB before
 * any disconnect marks the first connection, and USB after a disconnect triggers the verdict from
 * getBatteryStatus. A discharging or not-charging status fails the test directly, any other status
 * passes through TestDone, and a scheduled timer fails it with a timeout if no verdict comes
 * first. cleanUp stops the timer and unregisters both receivers before each result is reported.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import app.util.text.concat.StringConcat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BatteryUsbCharging extends TestLibraryActivity implements DiagnosticsInterface
{
    public TextView mTextStatus;
    //general header
    public TextView header;

    /**
     * Static pointer to the latest instance; the battery receiver passes it to isConnected and
     * internalTestDone finishes the activity through it.
     */
    public static Context ctx = null;
    /**
     * Set by the power-disconnected receiver; a USB reading counts as a reconnect only once this
     * is true.
     */
    public boolean m_disconnected;
    /**
     * Rebuilt on each test start and shut down by cleanUp.
     */
    public static ScheduledExecutorService timer;
    // check charger, default value is not connected
    public static boolean ac_connected = false;
    // check usb charger connected
    public boolean usbFirstConnected;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic);

        //general header
        header = findViewById(R.id.generic_text_header);
        Typeface SEGOEUI = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(SEGOEUI);

        mTextStatus = findViewById(R.id.generic_text_instructions);

        // Load Icon
        try {
            ImageView image = findViewById(R.id.generic_icon);
            image.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());

            ImageView imageFull = findViewById(R.id.generic_image_full);
            imageFull.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("reconnectusb.svg").createPictureDrawable());

            image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Picture drawables go through software layers, since Canvas.drawPicture is not
            // supported on hardware-accelerated canvases on older Android releases.
            imageFull.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            LogUtil.logError(StringConcat.build("[BatteryUsbCharging] (onCreate) Exception in load resources ", e));
        }

        // Assigned before ready() so the static context is in place for isConnected and
        // internalTestDone.
        ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();

        m_testTitleStr					= getString(R.string.usb_charger_test_header);
        m_testInsturcionsStr			= getString(R.string.usb_charger_test_instructions);
        // Default timeout in seconds; the fallback in internalOnTestStart uses 60 instead.
        m_testTimeout					= 20; // [sec]
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject test_params) {
        super.OverrideTestDefaultParams(test_params);
        try {
            // Copies both extra instruction texts into m_jsonTestParams with each <br/> turned
            // into a newline, e.g. "Unplug<br/>Wait" becomes two lines; the pattern holds no regex
            // metacharacters, so it matches literally. When a key is absent, the first falls back
            // to m_testInsturcionsStr, which InitTestDefaultParams must already have set.
            if (test_params.has("testInstructions01")) {
                String testInstructions01 = test_params.getString("testInstructions01").replaceAll("<br/>", "\n");
                m_jsonTestParams.put("testInstructions01", testInstructions01);
            } else {
                m_jsonTestParams.put("testInstructions01", m_testInsturcionsStr);
            }

            if (test_params.has("testInstructions02")) {
                String testInstructions02 = test_params.getString("testInstructions02").replaceAll("<br/>","\n");
                m_jsonTestParams.put("testInstructions02", testInstructions02);
            } else {
                m_jsonTestParams.put("testInstructions02", "You may reconnect the USB cable.");
            }
        } catch(Exception e){
            LogUtil.logError(StringConcat.build("[BatteryUsbCharging] (OverrideTestDefaultParams) Exception in load resources ", e));
        }
    }

    public void OverrideTexts() {
        try {
            // On any exception the error is logged, then only views left empty receive the
            // defaults, so a title read before a failing instructions lookup is kept.
            header.setText(m_jsonTestParams.getString("testTitle"));
            mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
        } catch (Exception e) {
            LogUtil.logError(StringConcat.build("[BatteryUsbCharging] (OverrideTexts)", e));

            if (header.getText().equals("")) {
                header.setText(m_testTitleStr);
            }

            if (mTextStatus.getText().equals("")) {
                mTextStatus.setText(m_testInsturcionsStr);
            }
        }
    }

    @Override
    public void onTestCancelBackKey() {
        // Set before onTestCancel because internalOnTestCancel reports m_cancelMsg as the abort
        // reason.
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }

    @Override
    public void onBackPressed() {
        onTestCancelBackKey();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void cleanUp() {
        m_bIsOnPauseCalledAfterTestDone = true;

        // shutdownNow drops the pending timeout task once a verdict or cancel has been reached.
        if (timer != null) {
            timer.shutdownNow();
        }

        // Each unregister has its own try because unregisterReceiver throws for a receiver that is
        // not registered, e.g. if cleanUp runs again; one failure must not skip the other.
        try {
            unregisterReceiver(disconnectedReceiverFromUsb);
        } catch (Exception e) {
            LogUtil.logError(StringConcat.build("[BatteryUsbCharging] (cleanUp) failed to unregister disconnectedReceiverFromUsb Exception ", e));
        }

        try {
            unregisterReceiver(receiverOnBatteryChanged);
        } catch (Exception e) {
            LogUtil.logError(StringConcat.build("[BatteryUsbCharging] (cleanUp) failed to unregister receiverOnBatteryChanged Exception ", e));
        }
    }

    @Override
    public void internalOnTestStart(JSONObject test_params) {
        //call to base-class. Init some required fields
        this.InitTestDefaultParams();

        //Override Params
        this.OverrideTestDefaultParams(test_params);

        //Override Texts of the screen
        this.OverrideTexts();
        // Per-run state is reset before the receivers are registered, including the static
        // ac_connected, since these fields may hold values from an earlier run.
        this.m_disconnected = false;
        this.ac_connected = false;
        this.usbFirstConnected = false;
        this.m_cancelMsg = "";
        timer = Executors.newSingleThreadScheduledExecutor();

        // init broadcast receivers
        ctx.registerReceiver(disconnectedReceiverFromUsb, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once: a
        // cable already in USB at start sets usbFirstConnected immediately.
        ctx.registerReceiver(receiverOnBatteryChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        try{

            // A missing or non-int timeout key throws here, and the catch schedules the timeout at
            // 60 seconds.
            timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);

        } catch(Exception e){
            LogUtil.logError(StringConcat.build("[BatteryUsbCharging] (internalOnTestStart) Exception in timer scheduler ", e));
            timer.schedule(testTimer, 60, TimeUnit.SECONDS);
        }
    }

    @Override
    public void internalTestDone(boolean passed, boolean timeout)
    {
        // Finishes through the static ctx rather than this, which is the same object while this
        // instance is the latest created.
        cleanUp();
        if (passed){
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? DiagnosticsResultBuilder.TEST_TIMEOUT_REASON : DiagnosticsResultBuilder.TEST_FAILED_REASON));
        }

        // change tracker of the usb first connect
        usbFirstConnected = false;
        ((BatteryUsbCharging)ctx).finish();
    }

    @Override
    public void internalOnTestCancel() {
        cleanUp();
        // change tracker of the usb first connect
        usbFirstConnected = false;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanUp();
        // change tracker of the usb first connect
        usbFirstConnected = false;
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    public final BroadcastReceiver disconnectedReceiverFromUsb = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Records the disconnect the reconnect check waits for; the inherited flag raised here
            // is lowered again by the next battery broadcast.
            m_bIsOnPauseCalledAfterTestDone = true;
            m_disconnected = true;
        }
    };

    public final BroadcastReceiver receiverOnBatteryChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for the sticky broadcast at registration and for every battery change after.
            // Trace: USB at start sets usbFirstConnected; unplugging sets m_disconnected; plugging
            // into USB again reaches the status check, where discharging or not_charging fails
            // with "Device not charging." and charging, full or unknown pass.
            String AC_state = isConnected(ctx);
            m_bIsOnPauseCalledAfterTestDone = false;

            // Only "USB" counts here; "AC", "NOT CHARGING" or the empty string from a failed
            // lookup leave the state unchanged.
            if ((AC_state.equals("USB")) && (!m_disconnected)) {
                // at first stage will step here
                usbFirstConnected = true;
            }

            if (usbFirstConnected) {
                if ((AC_state.equals("USB")) && (m_disconnected)) {
                    // here it check after reconnect again, to check if the charge is able to charge.
                    if ((getBatteryStatus().equalsIgnoreCase("discharging")) || (getBatteryStatus().equalsIgnoreCase("not_charging"))) {
                        // device is not charging after reconnect USB
                        if (mDiagnosticsProxy != null) {
                            // This failure path bypasses TestDone and reports FAIL with its own
                            // reason, so it runs cleanUp and finish itself.
                            cleanUp();
                            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Device not charging."));
                            finish();
                        }
                    } else {
                        TestDone(true, false);
                    }
                }
            }
        }
    };

    /**
     * Reads EXTRA_PLUGGED from the sticky battery broadcast. "AC" is returned only while
     * ac_connected is false, and a USB reading sets it too, so once USB has been seen an AC plug
     * reads "NOT CHARGING"; other plug types and a missing extra also give "NOT CHARGING", while a
     * null context or intent returns the empty string.
     */
    private String isConnected(Context context) {
        String power = "";

        try {
            //Registers a BroadcastReceiver and assign it a context.
            ////The BroadcastReceiver is added to the context, and will receive system intents from the context.
            if ((context != null) && (context.getApplicationContext() != null)) {
                Intent batteryState = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryState != null) {
                    int plugged = batteryState.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    if ((plugged == BatteryManager.BATTERY_PLUGGED_AC) && (!ac_connected)) {
                        power = "AC";
                        ac_connected = true;
                    } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                        power = "USB";
                        ac_connected = true;

                    } else {
                        power = "NOT CHARGING";
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError(StringConcat.build("[BatteryUsbCharging] (isConnected) Exception in get device state ", e));
        }

        return power;
    }

    private String getBatteryStatus() {
        // Maps EXTRA_STATUS to a lowercase word; a null broadcast, a missing extra or
        // BATTERY_STATUS_UNKNOWN keep "unknown", which the reconnect check treats as a pass.
        String isCharging = "unknown";
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (status) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    isCharging = "charging";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    isCharging = "discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    isCharging = "not_charging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    isCharging = "full";
                    break;
                default:
                    break;
            }
        }
        return isCharging;
    }

    public final Runnable testTimer = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // Fails with the timeout flag once the scheduled delay passes, unless cleanUp has shut
            // the timer down first.
            TestDone(false, true);
        }
    };
}
