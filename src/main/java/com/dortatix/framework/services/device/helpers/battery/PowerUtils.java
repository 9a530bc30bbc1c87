/*
 * Reports lock-screen and screen state, holds a full wake lock, disables or re-enables the
 * keyguard, and starts or stops a keep-screen-on activity for a stored context. The keyguard and
 * power managers, the keyguard lock and the wake lock are created on first use and cached in
 * fields. Repeated calls therefore work on the same lock objects, which lets a later call release
 * or re-enable what an earlier call took.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.WindowManager;

import app.logging.LogUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PowerUtils
{
	public Context m_ctxContext;

	public KeyguardManager m_keyguardMgr = null;
	public KeyguardManager.KeyguardLock m_keyguardLock = null;
	public PowerManager m_powerMgr = null;
	public PowerManager.WakeLock m_wakeLock = null;
	public WindowManager m_windowMgr;
	
	public PowerUtils(Context ctx)
	{
		m_ctxContext = ctx;
	}
	
	/**
	 * True while the lock screen is showing, whether or not a PIN, pattern or password protects
	 * it.
	 */
	public boolean GetKeyguardOn()
	{
		if(m_keyguardMgr == null)
			m_keyguardMgr = (KeyguardManager)m_ctxContext.getSystemService(Context.KEYGUARD_SERVICE);
		
		return m_keyguardMgr.isKeyguardLocked();
	}
	
	
	/**
	 * True only when a PIN, pattern, password or SIM lock protects the keyguard.
	 */
	public boolean GetKeyguardSecure()
	{
		if(m_keyguardMgr == null)
			m_keyguardMgr = (KeyguardManager)m_ctxContext.getSystemService(Context.KEYGUARD_SERVICE);
		
		return m_keyguardMgr.isKeyguardSecure();
	}
	
	public boolean GetScreenOn()
	{
		if(m_powerMgr == null)
			m_powerMgr = (PowerManager)m_ctxContext.getSystemService(Context.POWER_SERVICE);
		
		// isInteractive is true when the device is awake and ready for input, which normally means
		// the screen is on.
		return m_powerMgr.isInteractive();
	}
	
	/**
	 * Returns true once the activity is started or the stop broadcast is sent; exceptions are only
	 * logged and return false.
	 */
	public boolean KeepDeviceScreenTurnedOn(boolean bOnOff)
	{
		try
		{
			if(bOnOff)
			{
				SharedPreferences prefs = m_ctxContext.getSharedPreferences("screenKeepOnSP", Context.MODE_PRIVATE);
				// Starts the activity unless both the shared-preference flag and KeepScreenOn's
				// own check say it is running; either one reporting not running is enough to start
				// it again.
				if(!prefs.getBoolean("isRunning", false) || !KeepScreenOn.isKeepScreenOnRunning())
				{
					Intent keepScreenOnIntent = new Intent(m_ctxContext, KeepScreenOn.class);
					// NEW_TASK is required because the stored context need not be an activity.
					keepScreenOnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_ctxContext.startActivity(keepScreenOnIntent);
				}
			}
			else
			{
				// Stopping goes through a local broadcast, so only receivers registered with
				// LocalBroadcastManager in this process receive it.
				Intent keepScreenOffIntent = new Intent("keepDeviceScreenOff");
				LocalBroadcastManager.getInstance(m_ctxContext).sendBroadcast(keepScreenOffIntent);
			}
			return true;
		}
		catch(Exception err)
		{
			LogUtil.logDebugAlt("[PowerUtils] (KeepDeviceScreenTurnedOn) Exception: " + err);
		}
		return false;
	}
	
	/**
	 * When bOnlyCheckIfSecure is false it does nothing and returns true. Otherwise bOnAfterReturn
	 * false disables the keyguard and true re-enables it, through one cached lock. It returns
	 * false only if a keyguard call throws.
	 */
	public boolean SetKeyguardOn(boolean bOnAfterReturn, boolean bOnlyCheckIfSecure)
	{
		try
		{
			if(bOnlyCheckIfSecure)
			{
				if(m_keyguardMgr == null)
					m_keyguardMgr = (KeyguardManager)m_ctxContext.getSystemService(Context.KEYGUARD_SERVICE);
				if(m_keyguardLock == null)
					m_keyguardLock = m_keyguardMgr.newKeyguardLock("mceIOTraceAgent");
				if(!bOnAfterReturn)
					m_keyguardLock.disableKeyguard();
				else
					m_keyguardLock.reenableKeyguard();
			}

			return true;
		}
		catch (Exception e1)
		{
			LogUtil.logDebugAlt("Exception in using Keyguard Manager");
		}

		return false;
	}
	
	@SuppressLint("Wakelock")
	public boolean SetWakelock(boolean bOnAfterReturn)
	{
		try
		{
			if(m_powerMgr == null)
				m_powerMgr = (PowerManager)m_ctxContext.getSystemService(Context.POWER_SERVICE);
			if(m_wakeLock == null)
				m_wakeLock = m_powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mceIOTraceAgent");
			// The isHeld checks keep acquire and release paired. Wake locks are reference counted
			// by default, so two acquires would otherwise need two releases.
			if(bOnAfterReturn)
			{
				if(!m_wakeLock.isHeld())
					m_wakeLock.acquire();
			}
			else
			{
				if(m_wakeLock.isHeld())
					m_wakeLock.release();
			}
			
			return true;
		}
		catch(Exception err)
		{}
		return false;
	}
}
