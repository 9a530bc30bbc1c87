/*
 * Assorted device queries and time helpers: parsing dates and formatting durations, reading
 * Android system properties through the getprop command, checking for a Google account, looking
 * for an su file on PATH, and reporting RAM in mebibytes. Most methods are static, but the two
 * memory methods need an instance.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;

import app.logging.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SystemUtils {

	/**
	 * Parses "yyyy-MM-dd-HH-mm-ss" as UTC, so "1970-01-01-00-01-00" gives 60000. Any failure,
	 * including null input, yields -1. A real result cannot equal -1, because parsed times are
	 * whole seconds and so are multiples of 1000.
	 */
	public static long FormalizeDateFromStringToMiliSec(String strDate)
	{
		long lMiliSecDate = -1;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		try
		{
			lMiliSecDate = simpleDateFormat.parse(strDate).getTime();
		}
		catch (Exception exc) {}

		return lMiliSecDate;
	}

	/**
	 * Drops seconds and splits the whole minutes into days, hours and minutes. For example,
	 * 90061000 ms is 1501 minutes, which gives "1 days, 1 hours and 1 minutes".
	 */
	public static String ConvertMiliSecToDateFormat(long lMiliSecondsAlive)
	{
		long lTotalMinutes 	= (lMiliSecondsAlive / 1000)  / 60;
		long lMinutes 		= (lTotalMinutes % 60 == 0) ? (long) Math.ceil(lTotalMinutes % 60.0) : lTotalMinutes % 60;
		long lHours 	= (lTotalMinutes / 60) % 24;
		long lDays 		= (lTotalMinutes / 60) / 24;

		String strTimeAlive = lDays + " days, " + lHours + " hours and " + lMinutes + " minutes";

		return strTimeAlive;
	}


	public static String GetSystemProperty(String propName)
	{
		String line;
		BufferedReader input = null;
		try
		{
			// Returns only the first line of getprop's output. It returns null if the process
			// cannot start or prints nothing.
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			return null;
		}
		finally
		{
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					LogUtil.logDebugAlt("Exception while closing InputStream", e);
				}

		}
		return line;
	}

	public static boolean GoogleAccountConfigured(Context ctxContext)
	{
		boolean bReturn = false;

		try
		{
			// The AccountManager check runs first. Only if it finds no "com.google" account are
			// the entries from UriToolsExtended.GetAccounts split on ";", and a second field
			// starting with "com.google" counts as a match. Any exception is logged and the value
			// found so far is returned.
			bReturn = (AccountManager.get(ctxContext).getAccountsByType("com.google").length >= 1);

			if (!bReturn)
			{
				String[] accounts = UriToolsExtended.GetAccounts(ctxContext.getContentResolver());
				for (String account : accounts)
				{
					String[] data = account.split(";");
					if (data.length > 1 && data[1].startsWith("com.google"))
						return true;
				}
			}
		}
		catch (Exception exc) {
			LogUtil.logError("[SystemUtils] (GoogleAccountConfigured) Exception: " + exc);
		}
		return bReturn;
	}

	public static boolean IsDeviceRooted()
	{
		// A null PATH makes split throw, and that exception is not caught.
		String [] pathDirectories = System.getenv("PATH").split(":");

		for (int nPathDirectories = 0; nPathDirectories < pathDirectories.length; nPathDirectories++)
		{
			// Only checks whether a file named su exists in each PATH directory; the file is not
			// run and its permissions are not checked.
			File file = new File(pathDirectories[nPathDirectories]+"/su");
			if (file.exists())
				return true;
		}

		return false;
	}

	public long GetAvailableRamMemory(Context ctxContext)
	{
		ActivityManager activityManager = (ActivityManager) ctxContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// 1048576 is 2^20, so bytes become whole mebibytes, truncated: 3221225472 bytes gives
		// 3072.
		return memoryInfo.availMem / 1048576L;
	}

	public long GetTotalRamMemory(Context ctxContext)
	{
		ActivityManager activityManager = (ActivityManager) ctxContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		return memoryInfo.totalMem / 1048576L;
	}
}
