/*
 * Reads the phone's service state and signal strength through TelephonyManager listeners and
 * reports each through the inherited Enqueue and EnqueueResult calls. Each Execute posts the
 * listener registration to the main looper and returns true at once. The listener's callback
 * builds the value, reports it and then unregisters the listener with LISTEN_NONE.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dortatix.framework.services.device.helpers.TestObject;

import app.bridge.Promise;
import app.logging.LogUtil;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class PhoneStateTests {

    @Deprecated
    public class ServiceStateTest extends TestObject {

        public TelephonyManager m_telephonyMgr = null;

        public ServiceStateTest(short nTypeOfObject, int nArrayIndex, Context ctxContext, Promise pmsPromise, Object... aobjParams) {
            super(nTypeOfObject, nArrayIndex, ctxContext, pmsPromise, aobjParams);

        }

        @Override
        public boolean Execute(Object... aobjParams) {

            // Registration runs on the main thread, so the listener is built there, and a
            // PhoneStateListener made with the no-argument constructor delivers its callbacks on
            // that thread's looper.
            Handler mainHandler = new Handler(m_ctxContext.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {

                    try {
	                    // This one-second sleep runs on the main thread before listen is called,
	                    // so it delays registration and blocks that thread in the meantime.
	                    Thread.sleep(1000);
                    } catch (InterruptedException strE) {
                        LogUtil.logError("[PhoneStateTests] (Execute) failed to sleep current thread " + strE);
                	}

	                TelephonyManager mainThreadTelephonyMgr = ((TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE));
	                // Registering for LISTEN_SERVICE_STATE also delivers the current state to
	                // onServiceStateChanged.
	                mainThreadTelephonyMgr.listen(new SignalStrengthListener(), PhoneStateListener.LISTEN_SERVICE_STATE);
                }
            };

           	mainHandler.post(myRunnable);

            return true;
        }

        public class SignalStrengthListener extends PhoneStateListener {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);


                final JSONObject jsonServiceStateData = new JSONObject();

                try {
                    String strVal;
                    // The ServiceState constants 0 to 3 are in service, out of service, emergency
                    // only and power off; any other value becomes unknown.
                    switch(serviceState.getState())
                    {
                        case 0:
                            strVal = "in_service";
                            break;
                        case 1:
                            strVal = "out_of_service";
                            break;
                        case 2:
                            strVal = "emergency";
                            break;
                        case 3:
                            strVal = "radio_off";
                            break;
                        default:
                            strVal = "unknown";
                            break;
                    }

                    jsonServiceStateData.put("State", strVal);
                    // Tells whether the network was chosen manually rather than automatically.
                    jsonServiceStateData.put("ManualSelection", serviceState.getIsManualSelection());
                }
                catch (Exception e) {
                    LogUtil.logError("[PhoneStateTests] (onServiceStateChanged) failed to sleep current thread " + e);
                }

                // The JSON is queued even if a put failed, so it may be empty or hold only State;
                // the final result here is always the string done.
                Enqueue(jsonServiceStateData);
				EnqueueResult("done");

                TelephonyManager telephonyMgr = ((TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE));
                // The listener is removed after its first callback, so each Execute reports the
                // state once.
                telephonyMgr.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Reports the current signal strength in dBm as its result, or unknown when a GSM reading has
     * no value.
     */
    public class SignalStrengthTest extends TestObject {

        public TelephonyManager m_telephonyMgr = null;

        public SignalStrengthTest(short nTypeOfObject, int nArrayIndex, Context ctxContext, Promise pmsPromise, Object... aobjParams) {
            super(nTypeOfObject, nArrayIndex, ctxContext, pmsPromise, aobjParams);

        }

        public boolean Execute(Object... aobjParams) {
            LogUtil.logError("[SignalStrength] Executing");
            // As in the service-state test, registration is posted to the main looper, so the
            // listener's callbacks arrive on the main thread.
            Handler mainHandler = new Handler(this.m_ctxContext.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtil.logError("[SignalStrength]  run()");
                    TelephonyManager mainThreadTelephonyMgr = ((TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE));
	                LogUtil.logError("[SignalStrength]  Got TelephonyManager Service");


                    mainThreadTelephonyMgr.listen(new SignalStrengthTest.SignalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	                LogUtil.logError("[SignalStrength]  After TelephonyManager.listen(new SignalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);");
                }
            };

            mainHandler.post(myRunnable);

            return true;
        }

        public class SignalStrengthListener extends PhoneStateListener {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);


                JSONObject jsonResult = new JSONObject();
                LogUtil.logError("[SignalStrength]  in onSignalStrengthsChanged");



                try {
                    // GSM readings come as an ASU value from 0 to 31, with 99 meaning unknown;
                    // -113 + 2 × ASU converts it to dBm, so 20 gives -113 + 40 = -73 dBm.
                    if (signalStrength.isGsm()) {
		                LogUtil.logError("[SignalStrength] GSM!");
                        int nDataVal = signalStrength.getGsmSignalStrength();
                        if (nDataVal == 99)
                            jsonResult.put("Strength", "unknown");
                        else
                            jsonResult.put("Strength", -113 + nDataVal * 2);

                    } else {
		                LogUtil.logError("[SignalStrength] Not GSM!");
	                    // For non-GSM readings the CDMA value is used, which is already in dBm.
	                    jsonResult.put("Strength", signalStrength.getCdmaDbm());
                    }

	                LogUtil.logError("[SignalStrength] Enquing resul done");
				    // Only the Strength value becomes the result; the JSON object just holds it,
				    // and no interim Enqueue is made.
				    EnqueueResult(jsonResult.get("Strength"));

                    TelephonyManager telephonyMgr = ((TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE));
                    telephonyMgr.listen(this, PhoneStateListener.LISTEN_NONE);
                }
                catch (Exception e) {
	                LogUtil.logError("[SignalStrength] Exception: "+ e);
                }


            }
        }
    }
}
