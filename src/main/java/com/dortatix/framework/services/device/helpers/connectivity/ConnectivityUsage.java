/*
 * Builds a JSON report of network traffic for each installed app; a background thread gathers it
 * and it is cached with the time collection started. On API 23 and later it queries mobile usage
 * per uid through NetworkStatsManager over at most the last seven days. Below that it reads
 * TrafficStats counters since boot. Both paths divide the totals by the days covered to give a
 * per-day average. Inner reflective wrappers reach the internal network-stats service, and a
 * static helper toggles GPS.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;

import app.logging.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityUsage
{
    final public Context m_ctxContext;
    
    /**
     * Time in milliseconds when the latest collection started; 0 means none has run.
     */
    public long m_nLastCollectTime;
    /**
     * Written by the worker thread and returned to callers; null until the first collection
     * finishes.
     */
    public JSONArray m_jArrLastCollected;
    public Thread m_threadCollect;
    public NetworkStatsService   m_netstats;
    

    @SuppressLint("NewApi")
	public ConnectivityUsage(Context ctxContext)
    {
    	m_ctxContext = ctxContext;
    	m_threadCollect = null;
    	m_nLastCollectTime = 0;
    	
    	// Do not call collection for network usage at start on Android>=6 without usage stats access and 'READ_PHONE_STATE' permission.
    	if(Build.VERSION.SDK_INT < 23 || (PermissionManager.CheckUsageStatsPermission(m_ctxContext) && PermissionManager.hasPermission(m_ctxContext, Manifest.permission.READ_PHONE_STATE)))
    	{
    		m_nLastCollectTime = System.currentTimeMillis();
    		// Starts collecting in the background without waiting, so later calls find a warm
    		// cache or join the running thread.
    		CollectAppDataUsage(false, false);
    	}
    }
    
    /**
     * Always waits for a fresh result. With bUseTimeout false, a new collection starts whenever no
     * thread is running.
     */
    public JSONArray GetAppDataUsage()
    {
    	return CollectAppDataUsage(true, false);
    }
    
    /**
     * If a collection thread is still alive, the caller joins it and gets its result without
     * starting another. Otherwise a new thread starts when caching is off, the cache is null or
     * empty, or the last start is at least 300000 ms (five minutes) old. bJoinAfter decides
     * whether the caller waits. Without waiting, the returned array is the previous result, or
     * null.
     */
    private JSONArray CollectAppDataUsage(boolean bJoinAfter, boolean bUseTimeout)
    {
    	// First make sure the thread is not alive - otherwise wait for it to finish
    	if(m_threadCollect != null && m_threadCollect.isAlive())
    	{
    		try
    		{
				m_threadCollect.join();
			}
    		catch (InterruptedException e)
    		{
    			LogUtil.logError("[ConnectivityUsage] failed to join thread: " + e);
			}
    	}
    	else
    	{
    		// Example: with bUseTimeout true, a non-empty cache collected four minutes ago is
    		// returned as it is; after five minutes a new thread starts.
    		if(!bUseTimeout || m_jArrLastCollected == null || m_jArrLastCollected.length() == 0 || (m_nLastCollectTime != 0 && ((System.currentTimeMillis() - m_nLastCollectTime) >= 5 * 60 * 1000)))
    		{
    			// Run new thread to collect application data usage
    			m_threadCollect = new Thread() 
				{
					@Override
					public void run() 
					{
						LogUtil.logDebugAlt("Trying to obtain Apps Data Usage");
						// Stamped at the start of the run, so the five-minute age counts from the
						// start and the logged figure is the collection's duration.
						m_nLastCollectTime = System.currentTimeMillis();
						m_jArrLastCollected = ParseAppDataUsage();
						LogUtil.logDebugAlt("[ConnectivityUsage] Finished getting Apps Data Usage: " + (System.currentTimeMillis() - m_nLastCollectTime));
					} 
				};
				m_threadCollect.start();

				// Now if we need to wait here, make the calling thread join the thread
				if(bJoinAfter)
				{
					try
		    		{
						m_threadCollect.join();
					}
		    		catch (InterruptedException e)
		    		{
		    			LogUtil.logError("[ConnectivityUsage] failed to join thread2: " + e);
					}
				}
    		}
    	}
 
    	return m_jArrLastCollected;
    }
    
    @SuppressLint("NewApi")
	private JSONArray ParseAppDataUsage()
    {
    	JSONArray jArrDataUsage = new JSONArray();
    	
    	HashMap<String, Boolean> hmRunningApps = ApplicationUtils.GetCurrentRunningApps(m_ctxContext);
    	HashMap<String, Long> hmLastUsed = ApplicationUtils.GetLastUsedApplications(m_ctxContext); 
    	List<ApplicationInfo> lstInstalledApps = ApplicationUtils.GetInstalledApps(m_ctxContext, PackageManager.GET_DISABLED_COMPONENTS);

    	m_netstats = new NetworkStatsService();
    	Calendar cal;
		Date installDate = null;
		Date currentDate = null;

		// Milliseconds since boot. toDays truncates, so in the first 24 hours this is 0 and the
		// pre-23 path stores undivided counters.
		long nCurrentTime = SystemClock.elapsedRealtime();		
		long nDaysSinceBoot = TimeUnit.MILLISECONDS.toDays(nCurrentTime);

    	for(ApplicationInfo appInfo : lstInstalledApps)
    	{
    		installDate = null;
         	DataUsage usage = new DataUsage();
    		JSONObject jResult = ApplicationUtils.GetApplicationBaseJson(m_ctxContext, appInfo, hmRunningApps, hmLastUsed);
    		
    		if(Build.VERSION.SDK_INT >= 23)
    		{
    			currentDate = new Date();
    			try {
    				long nInstallTime = jResult.getLong("InstallTime");
    				installDate = new Date(nInstallTime);
    			} catch (JSONException e) {
					LogUtil.logDebugAlt("[ConnectivityUsage] Error getting InstallTime");
				} 
    			
    			//support only the last seven days 
    			if (installDate == null || TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - installDate.getTime()) > 7)
    			{
    				cal = Calendar.getInstance();
    				cal.setTime(currentDate);
    				cal.add(Calendar.DAY_OF_YEAR, -7); 
    				installDate = cal.getTime();
    			}
    			
        		GetAppDataUsageAboveMarshmallow(appInfo.uid, usage, installDate, currentDate );
    		}
    		else
    		{
    			GetAppDataUsageUnderICS(appInfo.uid, usage, nDaysSinceBoot );
    		}
    		
    		// Apps whose counters stay at -1 are left out. On API 23 and later the bucket summing
    		// starts from 0, so any app whose query ran is kept, even with no traffic.
    		if(usage.rxBytes >= 0 && usage.txBytes >= 0 && usage.totalBytes >= 0)
    		{
    			try
    			{
        			jResult.put("ReceivedBytes", usage.rxBytes);
        			jResult.put("SentBytes", usage.txBytes);
        			jResult.put("TotalBytes", usage.totalBytes);
    			}
    			catch(Exception err)
    			{
    				LogUtil.logError("[ConnectivityUsage] (ParseAppDataUsage) failed to put result in json " + err);
    			}
    			jArrDataUsage.put(jResult);
    		}
    	}
    	
    	return jArrDataUsage;
    }

    /**
     * Holds an instance of the internal NetworkStats class, as returned by getSummaryForAllUid,
     * together with its reflected class and Entry class. If the class lookups fail, those fields
     * stay null.
     */
    public class NetworkStats
    {
		public Class<?> NetworkStats_class;
		public Class<?> NetworkStats_Entry_class;
		public Object m_instance;

    	public NetworkStats(Object instance)
    	{
			try
			{
				NetworkStats_class = GetNetworkStatsClass();
				NetworkStats_Entry_class = Class.forName("android.net.NetworkStats$Entry");
				
	    		m_instance = instance;
			}
			catch (Exception e) {}
    	}
    	
    	/**
    	 * A reflection failure partway leaves totalUsage unchanged or only partly filled.
    	 */
    	public void getTotal(DataUsage totalUsage)
    	{
			try
			{
	            Method getTotal = NetworkStats_class.getMethod("getTotal" , NetworkStats_Entry_class);
	            getTotal.invoke(m_instance);

	            totalUsage.rxBytes = (Long)NetworkStats_Entry_class.getField("rxBytes").get(m_instance);
	            totalUsage.rxPackets = (Long)NetworkStats_Entry_class.getField("rxPackets").get(m_instance);
	            totalUsage.txBytes = (Long)NetworkStats_Entry_class.getField("txBytes").get(m_instance);
	            totalUsage.txPackets = (Long)NetworkStats_Entry_class.getField("txPackets").get(m_instance);
	            totalUsage.totalBytes = totalUsage.rxBytes + totalUsage.txBytes ;
	            totalUsage.totalPackets = totalUsage.rxPackets + totalUsage.rxPackets;
			}
			catch (Exception e) {}
    	}
    }

    /**
     * Reflective client for the internal network-stats system service. The constructor builds a
     * network template and turns the service binder into an interface object. getSummaryForAllUid
     * then opens a session, reads a summary for every uid and closes the session.
     */
    public class NetworkStatsService
    {
    	public Class<?> INetworkStatsService;
    	public Class<?> INetworkStatsSession;
    	public Class<?> NetworkTemplate;
    	public Object m_instance;
		public Object m_networkTpl;

    	public NetworkStatsService()
    	{
    		try
    		{
	            NetworkTemplate = Class.forName("android.net.NetworkTemplate");
	            Constructor<?>[] ctors = NetworkTemplate.getConstructors();
	            Constructor<?> defaultCtor = ctors[0];

	            // Passes two or three arguments, depending on how many parameters the first public
	            // constructor declares.
	            if(defaultCtor.getParameterTypes().length < 3)
	            	m_networkTpl = defaultCtor.newInstance(1, "");
	            
	            if(defaultCtor.getParameterTypes().length >= 3)
	            	m_networkTpl = defaultCtor.newInstance(1, "", "");
    		
	            Method getService = Class.forName("android.os.ServiceManager").getMethod("getService" , String.class);
	            Object service = getService.invoke(null, Context.NETWORK_STATS_SERVICE);
	            
	            INetworkStatsService = Class.forName("android.net.INetworkStatsService");
	            INetworkStatsSession = Class.forName("android.net.INetworkStatsSession");
	            
	    		// asInterface is taken from the first nested class of the service interface and
	    		// turns the raw binder into a callable object.
	    		Method asInterface = INetworkStatsService.getClasses()[0].getMethod("asInterface", IBinder.class);
	    		m_instance = asInterface.invoke(null, service);
    		}
    		catch (Exception e) {}
    	}

    	public NetworkStats getSummaryForAllUid()
    	{
    		NetworkStats netstats = null;
    		
    		try
    		{
	    		Method openSession = INetworkStatsService.getMethod("openSession");
	    		Object session = openSession.invoke(m_instance);
	    		Method getSummaryForAllUid = INetworkStatsSession.getMethod("getSummaryForAllUid" , NetworkTemplate, long.class, long.class, boolean.class);

	    		Method methodClose = INetworkStatsSession.getMethod("close");
	    		// A range from Long.MIN_VALUE to Long.MAX_VALUE asks for all recorded history. If
	    		// this call throws, close is skipped.
	    		Object val = getSummaryForAllUid.invoke(session, m_networkTpl, Long.MIN_VALUE, Long.MAX_VALUE, false);
	    		netstats = new NetworkStats(val);
	    		
	    		methodClose.invoke(session);
	        }
    		catch (Exception e) {}
    		
    		// Null when any reflective step fails.
    		return netstats;
    	}
    }
	/**
	 * Returns null instead of throwing when the class cannot be found.
	 */
	public static Class<?> GetClass(String strClassName)
	{
		Class<?> cls = null;
		
		try
		{
			cls = Class.forName(strClassName);
		}
		catch(Exception err){}
		
		return cls;
	}
	
	public static Class<?> GetNetworkStatsClass()
	{
        return GetClass("android.net.NetworkStats");
	}
	
	/**
	 * Each counter starts at -1, meaning not measured. The private constructor limits creation to
	 * the enclosing class.
	 */
	public class DataUsage
    {
    	public long rxBytes = -1;
    	public long rxPackets = -1;
    	public long txBytes = -1;
    	public long txPackets = -1;
    	public long totalBytes = -1 ;
    	public long totalPackets = -1;

    	private DataUsage() {}
    }
	
	/**
	 * Queries mobile-network usage for one uid between the two dates through
	 * NetworkStatsManager.queryDetailsForUid by reflection, then averages it per day with
	 * getDataFromBucket. The subscriber id is read only when
	 * ConnectivityInfo.m_IsDeviceBelowAndroidQ is set, and null is passed otherwise. If the query
	 * fails, des keeps its -1 values.
	 */
	private void GetAppDataUsageAboveMarshmallow(int uid, DataUsage des, Date startDate, Date endDate)
	{
		String subscriberId;
		TelephonyManager telephonyManager;
		
		subscriberId = null;
		telephonyManager = (TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		try 
		{
			if(ConnectivityInfo.m_IsDeviceBelowAndroidQ)
			{
				subscriberId = telephonyManager.getSubscriberId();
			}
		}
		catch(Exception err)
		{
			LogUtil.logError("[GetAppDataUsageAboveMarshmallow] Exception " + err);
		}


		try 
		{
			Object networkStatsManager = m_ctxContext.getSystemService(Context.NETWORK_STATS_SERVICE);
			Class <?> networkStatsClazz = Class.forName("android.app.usage.NetworkStats");
			Method methodClose = networkStatsClazz.getMethod("close");

			Class <?> networkStatsManagerClazz = Class.forName("android.app.usage.NetworkStatsManager");
			Method methodQuery = networkStatsManagerClazz.getMethod("queryDetailsForUid", int.class, String.class, long.class, long.class, int.class);
			try 
			{
				Object networkStats = methodQuery.invoke(networkStatsManager, ConnectivityManager.TYPE_MOBILE, subscriberId, startDate.getTime(), endDate.getTime(), uid);
				// Truncated days: a seven-day window gives 7, and a window shorter than a day
				// gives 0, so the totals are stored undivided.
				long nTotalDays = TimeUnit.MILLISECONDS.toDays(endDate.getTime() - startDate.getTime());
				getDataFromBucket(networkStats, des, nTotalDays);
	
				// Releases the stats object. It is skipped when the query or the bucket reading
				// throws.
				methodClose.invoke(networkStats);
			} 
			catch (Exception e)
			{
				LogUtil.logDebugAlt("[ConnectivityUsage] Exception1: " + e);
			}
		} 
		catch (Exception e)
		{
			LogUtil.logDebugAlt("[ConnectivityUsage] Exception2: " + e);
		}
	}
	
	@SuppressLint("NewApi")
	private void GetAppDataUsageUnderICS(int uid, DataUsage des, long nTotalDays)
	{
		des.rxBytes = TrafficStats.getUidRxBytes(uid);
		des.txBytes = TrafficStats.getUidTxBytes(uid);

		des.rxPackets = TrafficStats.getUidRxPackets(uid);
		des.txPackets = TrafficStats.getUidTxPackets(uid);
		
		// Only positive values are divided, so -1 (unsupported) stays -1. Example: 9000 received
		// bytes over 3 days becomes 3000.
		if(nTotalDays > 0)
		{
			if(des.txBytes > 0)
				des.txBytes = des.txBytes / nTotalDays;
			
			if(des.rxBytes > 0)
				des.rxBytes = des.rxBytes / nTotalDays;
				
			if(des.txPackets > 0)
				des.txPackets = des.txPackets / nTotalDays;
					
			if(des.rxPackets > 0)
				des.rxPackets = des.rxPackets / nTotalDays;
		}
		
		des.totalBytes = des.txBytes + des.rxBytes;
		des.totalPackets = des.txPackets + des.rxPackets;
		
		// Both counters unsupported
		if (des.totalBytes == -2)
			des.totalBytes = -1;
		
		// The same check for packets: two unsupported counters sum to -2, which is set back to -1
		// so the total still reads unsupported.
		if (des.totalPackets == -2)
			des.totalPackets = -1;
	}
	
	/**
	 * Steps through every bucket, summing sent and received bytes and packets, then divides each
	 * sum by nTotalDays when it is positive and writes the results and totals into des, which it
	 * returns. A reflection failure keeps the partial sums. Below API 23 every value is 0.
	 */
	public static DataUsage getDataFromBucket(Object networkStats, DataUsage des, long nTotalDays)
	{
		long tx, rx, packetTx, packetRx;
		tx = rx = packetTx = packetRx = 0;
		if(Build.VERSION.SDK_INT >= 23)
		{
			try 
			{
				Class<?> bucketClass = Class.forName("android.app.usage.NetworkStats$Bucket");
				Method getTx = bucketClass.getMethod("getTxBytes");
				Method getRx = bucketClass.getMethod("getRxBytes");
				Method getPackTx = bucketClass.getMethod("getTxPackets");
				Method getPackRx = bucketClass.getMethod("getRxPackets");
	
				Class<?> networkStatsClass = Class.forName("android.app.usage.NetworkStats");
				Method hasNextBucket = networkStatsClass.getMethod("hasNextBucket");
				Method getNextBucket = networkStatsClass.getMethod("getNextBucket", bucketClass);
	
				while(((Boolean) hasNextBucket.invoke(networkStats)).booleanValue())
				{
					// A fresh Bucket is created for each step, and getNextBucket fills it.
					Object bucket = bucketClass.newInstance();
					getNextBucket.invoke(networkStats, bucket);
					tx += (Long)getTx.invoke(bucket);
					rx += (Long)getRx.invoke(bucket);
					packetTx += (Long)getPackTx.invoke(bucket);
					packetRx += (Long)getPackRx.invoke(bucket);
				}
			} 
			catch (Exception e)
			{
				LogUtil.logDebugAlt("[ConnectivityUsage] Exception3: " + e);
			}
		}
		
		// Integer division, for example 14000 sent bytes over 7 days gives 2000, and 13999 gives
		// 1999.
		if(nTotalDays > 0)
		{
			tx = tx / nTotalDays;
			rx = rx / nTotalDays;
			packetTx = packetTx / nTotalDays;
			packetRx = packetRx / nTotalDays;
		}
	
		des.txBytes = tx;
		des.rxBytes = rx;
		des.txPackets = packetTx;
		des.rxPackets = packetRx;
		des.totalBytes = des.txBytes + des.rxBytes;
		des.totalPackets = des.txPackets + des.rxPackets;
		
		return des;
	}
	
	/**
	 * Tries to switch GPS by broadcasting an enable-change intent and poking the settings widget
	 * provider, then reads the list of allowed location providers. It returns 0 when that list
	 * already matches the requested state. Otherwise it opens the location settings screen and
	 * returns 10.
	 */
	public static short toggleGPS(Context context, boolean bOnOff)
	{
		short returnCode = 0;
		Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
		intent.putExtra("enabled", bOnOff);
		context.sendBroadcast(intent);
		
		Intent poke = new Intent();
		poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
		poke.setData(Uri.parse("3"));
		context.sendBroadcast(poke);
		
		String provider = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		
		if ((!bOnOff && !provider.contains("gps")) ||
				(bOnOff && provider.contains("gps")))
		{
		}
		else
		{
			context.startActivity(ApplicationUtils.GetActivityIntent(
					new ComponentName("com.android.settings","com.android.settings.Settings$LocationSettingsActivity")));
			returnCode = 10;
		}
		
		return returnCode;
	}
}
