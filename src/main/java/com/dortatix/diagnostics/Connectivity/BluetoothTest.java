/*
 * Runs a Bluetooth diagnostic as a screen that passes as soon as any nearby device is discovered
 * and fails if none is found before a timeout. internalOnTestStart checks permissions, registers
 * the ACTION_FOUND receiver and turns Bluetooth on if needed. startTestTimers then schedules the
 * scan on one executor and the timeout on another, and the scan polls every 500 ms until the
 * adapter is on. The test ends through internalTestDone or internalOnTestCancel, and both call
 * cleanup to unregister the receiver, stop both executors and undo any Bluetooth or location
 * change this test made. The executors and ctx are static, so all instances share them.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.logging.LogUtil;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BluetoothTest extends TestLibraryActivity implements DiagnosticsInterface
{
	/**
	 * Holds the result of the last startDiscovery call; a false result without location permission
	 * makes the test abort.
	 */
	public boolean mStartDiscoverySucceeded = false;

	public final int m_timeToBluetoothTesting = 1;
	/**
	 * Set only when this test switched location on, so cleanup switches it back off and leaves a
	 * user's own setting alone.
	 */
	public boolean locationStateChanged = false;
	/**
	 * Set only when BluetoothHandler reports that it enabled Bluetooth for this test; cleanup then
	 * turns Bluetooth off again.
	 */
	public boolean m_turnedBlueToothOn;

	/**
	 * Cleared in internalOnTestStart when fine or coarse location permission is missing; below
	 * Android 10 this turns the timeout into an abort with a permission reason.
	 */
	public boolean mHasPermission = true;

	public BluetoothAdapter mBluetoothAdapter;

	/**
	 * cleanup shuts these executors down and sets them to null, and the Bluetooth enable callback
	 * reads that null to tell that the test already ended.
	 */
	public static ScheduledExecutorService startbluetooth;
	public static ScheduledExecutorService timer;
	/**
	 * Set to this activity in onCreate; used for permission checks, the toast and the final finish
	 * call.
	 */
	public static Context ctx;

	public ProgressBar spinner;
	public final boolean isHuaweiDevice;

	/**
	 * Makes internalOnTestCancel report CANCELED instead of ABORTED; only the failed Bluetooth
	 * enable sets it.
	 */
	public boolean mIsTestCanceled = false;

   /**
    * Shows the spinner; the view argument is not used.
    */
   public void load( View v )
   {
      spinner.setVisibility(View.VISIBLE);
   }
    public BluetoothTest()
    {
	    isHuaweiDevice = Build.MANUFACTURER.equalsIgnoreCase("huawei") || Build.MANUFACTURER.contains("huawei");
    }

    /**
     * Fires when the timeout expires and stops discovery. Below Android 10 without location
     * permission it aborts with a permission reason; otherwise it reports FAIL with reason
     * "Timeout".
     */
    final public Runnable testTimer = new MCERunnable(mThrowableHandler)
	{
        @SuppressLint("MissingPermission")
        public void mce_run()
        {
            mBluetoothAdapter.cancelDiscovery();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !mHasPermission)
            {
            	m_cancelMsg = "Missing Location Permission";
                internalOnTestCancel();
            }
            else
            {
                internalTestDone(false, true);
            }
        }
    };

    /**
     * Runs on the startbluetooth executor and may reschedule itself through
     * ScanForBluetoothDevices until the adapter is on.
     */
    final public Runnable startBluetoothCheck  = new MCERunnable(mThrowableHandler)
	{
        public void mce_run()
        {
			ScanForBluetoothDevices(ctx);
        }
    };

	/**
	 * Polls the adapter state; while it is not STATE_ON the check is rescheduled every 500 ms, so
	 * the wait is bounded only by testTimer. An exception is logged and stops polling, which
	 * leaves the timeout to end the test.
	 */
	@SuppressLint("MissingPermission")
	private void ScanForBluetoothDevices(Context ctx)
	{
		try
		{
			if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				// On Android 10 and later with location mode off, it tries to write high-accuracy
				// mode. If that fails, the test ends as FAIL with "Location turned off" rather
				// than "Timeout", because aTestTimedOut is false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getLocationState(ctx) == Settings.Secure.LOCATION_MODE_OFF)
				{
					LogUtil.logError("[BluetoothTest] Device is >= Android 10, turning on location");
					if (!changeLocationState(ctx, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY))
					{
						m_cancelMsg = "Location turned off";
						internalTestDone(false, false);
						return;
					}
					else
					{
						locationStateChanged = true;
					}
				}

				mStartDiscoverySucceeded = mBluetoothAdapter.startDiscovery();

				// When discovery fails but permission is held, nothing happens here and the
				// timeout decides the result.
				if (!mStartDiscoverySucceeded && !mHasPermission)
				{
					m_cancelMsg = "Missing Location Permission";
					internalOnTestCancel();
				}
			}
			else
			{
				startbluetooth.schedule(startBluetoothCheck, 500, TimeUnit.MILLISECONDS);
			}
		}
		catch (Exception e)
		{
			LogUtil.logError("[BluetoothTest] (ScanForBluetoothDevices) Exception: " + e);
		}
	}

	/**
	 * Returns the result of Settings.Secure.putInt; any exception is logged and reported as false.
	 */
	private boolean changeLocationState(Context context, int state)
	{
		boolean retVal = false;
		try
		{
			retVal = Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,state);
		}
		catch (Exception e)
		{
			LogUtil.logError("[BluetoothTest] failed to change location status " + e);
		}

		return retVal;
	}

	/**
	 * May run more than once. shutdownNow drops any pending scan or timeout, and setting the
	 * executors to null lets a late enable callback see that the test is over. The receiver
	 * unregister is wrapped because it throws when the receiver is no longer registered.
	 */
	private void cleanup()
	{
		try
		{
			this.getApplicationContext().unregisterReceiver(deviceDiscoveredReceiver);
		}
		catch (Exception ex)
		{
			LogUtil.logError("[BluetoothTest] (cleanup) failed to unregisterReceiver deviceDiscoveredReceiver: " + ex);
		}

		if (startbluetooth != null)
		{
			startbluetooth.shutdownNow();
			startbluetooth = null;
		}

		if (timer != null)
		{
			timer.shutdownNow();
			timer = null;
		}

		if (m_turnedBlueToothOn)
		{
			BluetoothHandler.getInstance(this).setBluetoothState(false, new BluetoothHandler.BluetoothResultCallback()
			{
				@Override
				public void onResult(boolean success)
				{
					if (!success)
					{
						LogUtil.logError("[BluetoothTest] (cleanup) failed to turn off bluetooth");
					}
				}
			});
		}

		if (locationStateChanged)
		{
			changeLocationState(this, Settings.Secure.LOCATION_MODE_OFF);
		}

		try
		{
			// Sent only below Android 11 and when the app targets an SDK below Android 12, to
			// dismiss system dialogs left open by the test.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) && (this.getApplicationContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S))
			{
				Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				ctx.sendBroadcast(intent);
			}
		}
		catch (Exception ex)
		{
			LogUtil.logError("[BluetoothTest] Exception while trying to send CLOSE_SYSTEM_DIALOGS broadcast " + ex);
		}
	}

	/**
	 * Returns 0 when the setting is missing or the read throws. 0 equals LOCATION_MODE_OFF, so a
	 * failed read is treated as location off and leads to an attempt to turn it on.
	 */
	private int getLocationState(Context ctx)
	{
		int mode = 0;
		try
		{
			mode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
		}
		catch (Exception ex)
		{
			LogUtil.logError("[BluetoothTest] Failed to get Location mode " + ex);
		}

		return mode;
	}

	//Create a BroadcastReceiver for ACTION_FOUND.
    public final BroadcastReceiver deviceDiscoveredReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any found device passes the test; later broadcasts are ignored by the m_bIsDone
            // guard in internalTestDone.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                LogUtil.logError("in receiver 1");
                internalTestDone(true, false);
            }
        }
    };

	/**
	 * Below Android 12 this always returns true; from Android 12 it needs both BLUETOOTH_SCAN and
	 * BLUETOOTH_CONNECT.
	 */
	private boolean hasTestPermissions(Context ctx)
	{
		boolean isPermissionGranted = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
		{
			return true;
		}

		isPermissionGranted = ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN ) == PackageManager.PERMISSION_GRANTED &&
				ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;

		return isPermissionGranted;
	}


	/**
	 * Lets only the first of the receiver, the timeout or the location failure report a result; it
	 * is reset at each start.
	 */
	public boolean m_bIsDone = false;

	 /**
	  * Starts the scan after 1 s and the timeout after the "timeout" parameter in seconds. If the
	  * key is missing, getInt throws and the catch schedules a 40 s timeout instead. If the scan
	  * schedule itself throws, only that fallback timeout is set.
	  */
	 private void startTestTimers()
	 {
		 try {
			 startbluetooth.schedule(startBluetoothCheck, 1, TimeUnit.SECONDS);
			 timer.schedule(testTimer, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
		 } catch (Exception ex) {
			 LogUtil.logDebugAlt("[BluetoothTest] (startTestTimers) error parsing json timeout continuing with default timeout, Exception: " + ex);
			 //if we fail to get the timeout
			 timer.schedule(testTimer, 40, TimeUnit.SECONDS);
		 }
	 }

    @Override
    public void InitTestDefaultParams()
    {
        super.InitTestDefaultParams();

        m_testTitleStr = getString(R.string.bluetooth_test_header);
        m_testInsturcionsStr = getString(R.string.bluetooth_test_instructions);
        // This value is not what the timer reads; startTestTimers takes the timeout from
        // m_jsonTestParams.
        m_testTimeout = 40;
    }

    @Override 
    public void internalOnTestCancel()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(mIsTestCanceled ? DiagnosticsResultBuilder.Results.CANCELED : DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestSkip()
    {
        cleanup();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
        finish();
    }

	@SuppressLint("MissingPermission")
	@Override
    public void internalOnTestStart(JSONObject params)
    {
		// Runs before the executors exist; cleanup's null checks and caught unregister keep this
		// early cancel from throwing.
		if (!hasTestPermissions(this))
		{
			m_cancelMsg = "Missing Bluetooth Permission";
			internalOnTestCancel();
			return;
		}

        InitTestDefaultParams();
        OverrideTestDefaultParams(params);

		// Missing location permission is only recorded here and is acted on later by the scan and
		// the timeout.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				mHasPermission = false;
				LogUtil.logDebugAlt("[BluetoothTest] (internalOnTestStart) Location permission not granted");
			}
		}

        // An empty or missing testTitle falls back to the string resource; testInstructions below
        // works the same way.
        m_testTitleStr = params.optString("testTitle").length() != 0 ? params.optString("testTitle") : getString(R.string.bluetooth_test_header);
        TextView header = (TextView) findViewById(R.id.generic_text_header_sec);
		header.setText(m_testTitleStr);

        m_testInsturcionsStr = params.optString("testInstructions").length() != 0 ? params.optString("testInstructions") : getString(R.string.bluetooth_test_instructions);
        TextView instructions = (TextView) findViewById(R.id.generic_text_instructions_sec);
        instructions.setText(m_testInsturcionsStr);

        m_bIsOnPauseCalledAfterTestDone = false;

        m_bIsDone = false;

	   //schedule the start of bluetooth and then scan for bluetooth devices
		startbluetooth = Executors.newSingleThreadScheduledExecutor();
					           
		//set a timer so the test wont wait forever
		timer = Executors.newSingleThreadScheduledExecutor();

		load( spinner );

	   //Register the BroadcastReceiver
	   IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	   // Registered before any scan starts, so no early ACTION_FOUND broadcast is lost.
	   this.getApplicationContext().registerReceiver(deviceDiscoveredReceiver, filter);

	   mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	   // If the adapter is off, BluetoothHandler is asked to enable it. A failure cancels the test
	   // with the bluetoothTurnedOffReason parameter or "Bluetooth is turned off".
	   if (!mBluetoothAdapter.isEnabled())
		{
			BluetoothHandler.getInstance(this).setBluetoothState(true, new BluetoothHandler.BluetoothResultCallback()
			{
				@Override
				public void onResult(boolean success)
				{
					if (!success)
					{
						LogUtil.logError("[BluetoothTest] (onResult) failed to turn on bluetooth, canceling the test");
						m_cancelMsg =   params.optString("bluetoothTurnedOffReason", "Bluetooth is turned off");
						mIsTestCanceled = true;
						internalOnTestCancel();
						return;
					}

					// When Bluetooth had to be turned on, timers start only after it reports
					// success. If cleanup already ran, Bluetooth is switched off again instead.
					m_turnedBlueToothOn = true;
					if (startbluetooth == null || timer == null)
					{
						cleanup();
						return;
					}
					startTestTimers();
				}
			});

			// After 2.5 s on Huawei devices where Bluetooth is still off, a toast asks the user to
			// allow requests and an extra timeout is scheduled. Normal timers start only after the
			// enable succeeds, so this still gives the test an end; with timeout 40, testTimer
			// fires 45 s after the toast, about 47.5 s after start.
			Handler handler = new Handler();

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(!mBluetoothAdapter.isEnabled() && isHuaweiDevice)
							{
								Toast toast = Toast.makeText(ctx, "Please allow any requested permission.", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER,
									0, 0);
								toast.show();
								// A null timer means cleanup already ran, so no timeout is added.
								if (timer != null)
								{
									try
									{
										timer.schedule(testTimer, m_jsonTestParams.getInt("timeout") + 5, TimeUnit.SECONDS);
									}
									catch (Exception ex)
									{
										LogUtil.logError("[BluetoothTest] failed to get timeout value " + ex);
									}
								}
							}
						}
					});
				}
			}, 2500);
		}
		else
		{
			// Bluetooth was already on, so timers start at once and m_turnedBlueToothOn stays
			// false, which keeps cleanup from turning it off.
			startTestTimers();
		}
    }

    @Override
    public void internalTestDone(boolean result, boolean aTestTimedOut)
    {
        if (!m_bIsDone)
        {
        	m_bIsDone = true;

	        m_bIsOnPauseCalledAfterTestDone = true;
	                    
            cleanup();

            if (result)
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
            } else
            {
                mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(aTestTimedOut ? "Timeout" : m_cancelMsg.equals("")? "Test Failed" : m_cancelMsg));
            }
                    
            ((BluetoothTest)ctx).finish();
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics_generic_sec);

		spinner = (ProgressBar)findViewById(R.id.generic_progressBar_sec);
	   final int SPINNER_ORANGE = 0xFFFFAC2B;
	   spinner.getIndeterminateDrawable().setColorFilter(SPINNER_ORANGE, PorterDuff.Mode.MULTIPLY );
	   spinner.setVisibility( View.GONE );

  		try
  		{
			ImageView icon = (ImageView) findViewById(R.id.generic_icon_sec);
			icon.setImageDrawable(m_ResourceLoader.GetSVGResourceFromDevice("iconconnectivity.svg").createPictureDrawable());
			((View)icon).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
  		catch (Exception ex) {}


        //clear the hardware menu key flag so the overflow menu is used
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null)
	        {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {}

		ctx = this;
        mDiagnosticsProxy.ready();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		return true;
    }

    @Override
    public void onTestCancelBackKey()
    {
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }

    @Override
	public void onBackPressed() 
	{
        m_cancelMsg = "Back key pressed";
        internalOnTestCancel();
    }
}
