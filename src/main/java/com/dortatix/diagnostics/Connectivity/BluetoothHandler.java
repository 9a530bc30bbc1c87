/*
 * Turns the default Bluetooth adapter on or off and reports success through an optional callback,
 * trying three routes in turn. It first uses the static default adapter, then the adapter from
 * BluetoothManager, and finally starts a system request activity whose result code decides
 * success. A lazily created static instance is shared, so the Context from the first getInstance
 * call is used for all later ones. The Runnable is run inline, so everything before the request
 * activity happens synchronously on the caller's thread.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dortatix.diagnostics.ActivityForResult;

import app.logging.LogUtil;

// :CDIG:RESOURCES:MISC
// T:UI

public class BluetoothHandler
{
	public Context mContext = null;
	public static BluetoothHandler mInstance= null;

	public BluetoothHandler(Context Context){
		mContext = Context;
	}

	public static BluetoothHandler getInstance(Context Context){

		// Later calls ignore their Context argument once the instance exists.
		if(mInstance == null)
		{
			mInstance = new BluetoothHandler(Context);
		}

		//mContext will be the context passed during first call
		return mInstance;
	}

	/*
	 * getBluetoothState gets the current Bluetooth state.
	 * Returns true if bluetooth interface is on, otherwise false.
	 */
	public boolean getBluetoothState()
	{
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	/*
	 * setBluetoothState turns Bluetooth either on or off.
	 */
	@SuppressLint("MissingPermission")
	public void setBluetoothState(final boolean enable, final BluetoothResultCallback bluetoothResultCallback)
	{
		Runnable setStateRunnable = new Runnable() {
			@Override
			public void run() {

				// We don't have the proper permission
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// On API 31 and above, a missing BLUETOOTH_CONNECT permission ends the attempt
					// early with a false result and no adapter calls.
					if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						LogUtil.logError("[BluetoothHandler] (setBluetoothState) missing BLUETOOTH_CONNECT permission");
						if (bluetoothResultCallback != null) {
							bluetoothResultCallback.onResult(false);
						}
						return;
					}
				}

				try
				{
					boolean ok[] = new boolean[1];
					ok[0] = enable ? BluetoothAdapter.getDefaultAdapter().enable() : BluetoothAdapter.getDefaultAdapter().disable();

					// enable or disable returning false moves on to the BluetoothManager adapter,
					// and a second false moves on to the request intent.
					if (!ok[0]) {
						BluetoothAdapter btAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
						ok[0] = enable ? btAdapter.enable() : btAdapter.disable();
						if (!ok[0]) {
							Intent enableBtIntent = new Intent((enable ? BluetoothAdapter.ACTION_REQUEST_ENABLE : "android.bluetooth.adapter.action.REQUEST_DISABLE"));
							// The callback fires only when the request activity returns, and only
							// RESULT_OK counts as success, so a dismissed dialog reports false.
							ActivityForResult.startActivityForResult(mContext, enableBtIntent, new ActivityForResult.ActivityResultRunnable() {

								@Override
								public void run(int resultCode, Intent data) {
									if (bluetoothResultCallback != null) {
										bluetoothResultCallback.onResult(resultCode == Activity.RESULT_OK);
									}
								}
							});
						} else if (bluetoothResultCallback != null) {
							bluetoothResultCallback.onResult(true);
						}
					} else if (bluetoothResultCallback != null) {
						bluetoothResultCallback.onResult(true);
					}
				}
				catch(@SuppressLint("NewApi") Exception e)
				{
					// On an exception the callback is never invoked, so a caller waiting on it
					// gets no result.
					LogUtil.logError("[BluetoothHandler] (setBluetoothState) Exception: " + e);
				}
			}
		};

		setStateRunnable.run();
	}

	/**
	 * Callers subclass this to receive the single boolean outcome; passing null skips every
	 * notification.
	 */
	public static abstract class BluetoothResultCallback
	{
		public abstract void onResult(boolean success);
	}
}
