/*
 * Waits for the phone to be placed on a wireless charger and passes as soon as a battery broadcast
 * reports wireless plugging. internalOnTestStart sets the texts with resource fallbacks, registers
 * the battery receiver, schedules a timeout on a single-thread scheduler, and starts a 5-second
 * timer that shows a reminder toast. The receiver, timeout, cancel and skip each end in cleanup,
 * which stops both timers and unregisters the receiver before the result goes to
 * mDiagnosticsProxy. Leaving the app through the home key cancels the test.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;
import app.util.text.concat.StringConcat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WirelessChargeTest extends TestLibraryActivity{

    public TextView header;
    public TextView mTextStatus;
    public CountDownTimer toastTimer;
    public Context ctx ;
    public String toastMessage; 
    public ScheduledExecutorService testTimer;

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once: a phone
     * already on a wireless pad passes immediately, and other plug states are ignored while the
     * test keeps waiting.
     */
    public final BroadcastReceiver actionBatteryChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int plugState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if(plugState == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    if(toastTimer!=null){
                        toastTimer.cancel();
                    }
                    // Runs on the main thread, where onReceive is delivered, and calls
                    // internalTestDone directly.
                    internalTestDone(true, false);
                }
            }
        }
    };

    public Runnable testTimeout = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            // The scheduler fires on its own thread, so the failure is posted to the UI thread,
            // the same thread that reports a pass.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    internalTestDone(false, true);
                }
            });
        }
    };

    private void toastInDelay(){
        // Duration and interval are both 5000 ms, so onTick does nothing and onFinish shows the
        // reminder once unless the timer is cancelled first.
        toastTimer = new CountDownTimer(5000, 5000) {

                public void onTick(long millisUntilFinished) {
                    
                }

                public void onFinish() {
                    Toast.makeText(ctx, toastMessage, Toast.LENGTH_LONG).show();
                }
        }.start();
    }

    public void cleanup(){
        if(testTimer!=null){
            testTimer.shutdownNow();
        }
        if(toastTimer!=null){
            toastTimer.cancel();
        }
        try{
            // Throws if the receiver is not registered, such as on a second cleanup or a cancel
            // before start; the exception is only logged.
            ctx.unregisterReceiver(actionBatteryChanged);
        } catch(Exception e){
            LogUtil.logError(StringConcat.concat("[WirelessChargingTest] (cleanup) Failed to unregister broadcastReceiver ", e));
        }
        
    }

    @Override
    public void internalOnTestCancel() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip() {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject testParams) {
        try{
            // Each text falls back to its own string resource on its own, so one missing key
            // leaves the others as given.
            header.setText(testParams.getString("testTitle"));
        } catch (JSONException e){
            header.setText(R.string.wireless_charging_title);
            LogUtil.logError("Failed to get testTitle text");
        }
        try{
            mTextStatus.setText(testParams.getString("testInstructions"));     
        } catch (JSONException e){
            mTextStatus.setText(R.string.wireless_charging_instructions);
            LogUtil.logError("Failed to get testInstructions text");
        }
        try{
            toastMessage = testParams.getString("toastMessage");   
        } catch(JSONException e)    {
            toastMessage = getString(R.string.wireless_charging_toast);
            LogUtil.logError("Failed to get toastMessage text");
        }

        testTimer = Executors.newSingleThreadScheduledExecutor();
        int timeout;
        try{
          timeout = testParams.getInt("timeout");  
        } catch (JSONException e){
            LogUtil.logError(StringConcat.concatDetail("Failed to get timeout value ", e));
            // Default when the parameters have no usable timeout.
            timeout = 15;
        }
        // The receiver is registered before the timeout is scheduled, so the immediate sticky
        // delivery can finish the test before the timer starts.
        ctx.registerReceiver(actionBatteryChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        testTimer.schedule(testTimeout, timeout, TimeUnit.SECONDS);
        toastInDelay();
    }

    @Override
    public void internalTestDone(boolean result, boolean bTestTimedOut){
        cleanup();
        if (result == true) {
            // No measured value is attached, unlike the voltage test.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason(DiagnosticsResultBuilder.TEST_PASSED_REASON));
        } else {
            String failure_reason = DiagnosticsResultBuilder.TEST_FAILED_REASON;
            if (bTestTimedOut == true) {
                failure_reason = DiagnosticsResultBuilder.TEST_TIMEOUT_REASON;
            }
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(failure_reason));
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        // Used for registering the receiver and showing the toast.
        ctx = this;
        
        header = (TextView) findViewById(R.id.generic_text_header);
        Typeface typeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(typeface);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        try {
            ImageView icon = (ImageView)findViewById(R.id.generic_icon);
                icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg").createPictureDrawable());
            ImageView image =  (ImageView) findViewById(R.id.generic_image_full);
                image.setImageDrawable(m_ResourceLoader.GetDrawableResourceFromDevice("HW_wireless_charge.png"));
        } catch(Exception e ) {
            LogUtil.logError(StringConcat.concat("Failed to get test image ", e));
        }

        mDiagnosticsProxy.ready();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Goes straight to the abort path, reporting ABORTED with whatever m_cancelMsg currently
        // holds.
        internalOnTestCancel();
    }

}
