package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.logging.LogUtil;

/**
 * Connectivity state readers: the Wi-Fi connection, the SIM card and NFC.
 */
public class ConnectivityInfo
{
	/** Subscriber ids (and other device identifiers) can only be read below Android 10. */
	public static boolean m_IsDeviceBelowAndroidQ = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

	/**
	 * The current Wi-Fi connection, or null when Wi-Fi cannot be read.
	 */
	public static WifiInfo getWifiInfo(Context ctx)
	{
		try
		{
			WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifiManager.getConnectionInfo();
		}
		catch(Exception e)
		{
			LogUtil.logError("[ConnectivityInfo] (getWifiInfo) Exception: " + e);
		}
		return null;
	}

	public Context m_ctxContext;

	public ConnectivityInfo(Context ctx)
	{
		m_ctxContext = ctx;
	}

	/**
	 * True when a SIM card is present (any state but absent or unknown).
	 */
	public boolean GetSimCardExistence()
	{
		TelephonyManager telephonyManager = (TelephonyManager) m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();
		return simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
	}

	/**
	 * Returns "Not Supported", "Enabled" or "Disabled".
	 */
	public String GetNFCStatus(Context context)
	{
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		if (adapter == null)
			return "Not Supported";
		return adapter.isEnabled() ? "Enabled" : "Disabled";
	}
}
