package com.dortatix.framework.services.device.helpers;

import android.content.Context;

import com.dortatix.framework.services.device.helpers.battery.PowerUtils;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;

/**
 * One shared set of device helpers (power and connectivity) for the application.
 */
public class DeviceUtilites
{
	private static DeviceUtilites instance;

	private final PowerUtils powerUtil;
	private final ConnectivityInfo connectivityUtil;

	private DeviceUtilites(Context ctx)
	{
		powerUtil = new PowerUtils(ctx);
		connectivityUtil = new ConnectivityInfo(ctx);
	}

	public static synchronized DeviceUtilites getInstance(Context ctx)
	{
		if (instance == null)
			instance = new DeviceUtilites(ctx.getApplicationContext());
		return instance;
	}

	public PowerUtils getPowerUtil()
	{
		return powerUtil;
	}

	public ConnectivityInfo getConnectivityUtil()
	{
		return connectivityUtil;
	}
}
