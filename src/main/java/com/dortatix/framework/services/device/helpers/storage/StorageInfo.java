/*
 * Gathers storage figures for an Android device and returns them as JSON: free and total sizes
 * from StatFs, per-app storage use, SD card detection and state, and per-volume usage breakdowns.
 * GetStorageInfoEx is the main entry point. It calls GetSDCardInfo, whose SetPartitionsList fills
 * the volume map and the sd card path, first by reflection on StorageManager and then from
 * vold.fstab and /proc/mounts. It then starts one StorageUsage background thread per volume and
 * blocks in WaitForStorageUsage until every started thread has reported through the shared call
 * and return counters. App sizes come from StorageStatsManager on Android 8 and later; on older
 * releases they come from the reflected getPackageSizeInfo, whose observer classes count callbacks
 * and notify a waiting Message once the expected number have arrived.
 */
package com.dortatix.framework.services.device.helpers.storage;

import android.annotation.SuppressLint;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;

import app.bridge.ReflectionManager;
import app.logging.LogUtil;
import app.mount.MountService;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.kernel.ServiceManager.ServiceName;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.storage.Storage;

import android.content.pm.IPackageStatsObserver;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class StorageInfo
{
	// Context used for the package manager, system services and the content resolver; every
	// instance method depends on it.
	public final Context m_ctxContext;
	// Mount paths from vold.fstab that SetPartitionsList accepted; the values are always true.
	// StorageUsage only checks whether the map is empty, to decide whether the partition scan
	// still has to run.
	public final HashMap<File, Boolean> m_partitionsList = new HashMap<File, Boolean>();
	// Package name to ApplicationInfo, filled the first time a package is seen; an existing entry
	// is never replaced. Both app-size paths read the flags from here to decide IsThirdParty.
	public final HashMap<String, ApplicationInfo> m_mapPackageApplicationInfo = new HashMap<String, ApplicationInfo>();
	// Mount point to a JSON object with Removable, Emulated and, when the hidden field could be
	// read, SubSystem. A repeated mount point overwrites the earlier entry. GetStorageInfoEx scans
	// this map for an internal volume.
	public final HashMap<String, JSONObject> m_storageVolumeMap = new HashMap<String, JSONObject>();

	// Monitor for the two counters below; each StorageUsage thread increments the return count and
	// notifies on it when it finishes.
	public final Object			m_objStorageUsageWaiter = new Object();
	// Incremented on the caller's thread for each StorageUsage call and compared with the return
	// count by WaitForStorageUsage, which resets both to zero.
	public int						m_nStorageUsageCallRefCount = 0;
	public int						m_nStorageUsageRetRefCount = 0;
	// Stays null until a detection step finds a card. The fallbacks in SetPartitionsList and
	// GetSDCardInfo run only while it is null, but the sd subsystem match overwrites it on every
	// scan.
	public String					m_sdCardPath = null;
	// Replaced with a new Message for each apps count in StorageUsage; StatsObserver stores the
	// summed size in obj and notifies on it.
	public Message					appsReady;
	
	public StorageInfo(Context ctx)
	{
		m_ctxContext = ctx;
		m_sdCardPath = null;
	}
	
	// Finds the SD card path and the mounted volumes. It first lists volumes through the hidden
	// StorageManager API and records each one in m_storageVolumeMap. Only if that finds no card
	// does it read vold.fstab, matching dev_mount lines against the text of /proc/mounts. Errors
	// at any stage are logged and leave whatever was found so far.
	@SuppressLint("DefaultLocale")
	private void SetPartitionsList()
	{
		// Holds every /proc/mounts line joined with no separator, so the check later on is a plain
		// substring test over the whole text.
		String sMountPoints = ""; // used for mounts read

		try
		{
			// retrieve the list of volumes currently mounted volumes 
			Object result = null;
			Object storageManager = null;
			Object[] volumes = null;

			// The constructor signature is tried as (Looper), then (ContentResolver, Looper), then
			// (Context, Looper). If the last one fails, the outer catch takes over with an empty
			// volume map, and the file-based detection runs.
			Class<?> storageManagerClass = Class.forName("android.os.storage.StorageManager");

			// def constructor
			try {
				storageManager = storageManagerClass.getConstructor(Looper.class).newInstance(m_ctxContext.getMainLooper());
			} catch (final NoSuchMethodException e) {
				LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to get StorageManager: " + e);
				try {
					storageManager = storageManagerClass.getConstructor(ContentResolver.class, Looper.class).newInstance(m_ctxContext.getContentResolver(), m_ctxContext.getMainLooper());
				} catch (final NoSuchMethodException e2) {
					storageManager = storageManagerClass.getConstructor(Context.class, Looper.class).newInstance(m_ctxContext, m_ctxContext.getMainLooper());
					LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to get StorageManager 2nd attempt: " + e2);
				}
			}

			// The shared ReflectionManager is created lazily on first use.
			if (ReflectionManager.instance == null) {
				ReflectionManager.instance = new ReflectionManager();
			}
			final ReflectionManager reflectionManager = ReflectionManager.instance;
			Method method;

			// retrieve the list of volumes currently mounted

			method = storageManagerClass.getMethod("getVolumeList");
			// getVolumeList returns an Object array; a null result leaves volumes null, so the
			// loop below does nothing.
			result = method.invoke(storageManager);
			if (result != null) {
	        	volumes = (Object[])result;
	        }

	        Class<?> storageVolumeClass = null;
	        // The class is taken from the first element so the declared members of the runtime
	        // class are found; with no volumes the public class name is used.
	        if ((volumes != null) && (volumes.length > 0)) {
	        	storageVolumeClass = volumes[0].getClass();
	        } else {
	        	storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
	        }

	        // read the volume information (removable, emulated, subsystem)
	        // and retrieve the sd card volume
	        Field fieldMSubSystem = null; 
	        // If mSubSystem cannot be read, the removable-and-not-usb rule below picks the card
	        // instead of the subsystem name.
	        try {
	        	// try to get the mSubSystem field
	        	fieldMSubSystem = storageVolumeClass.getDeclaredField("mSubSystem");
	        	fieldMSubSystem.setAccessible(true);
	        } catch (final Exception e) {
	        	LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to get mSubSystem: " + e);
	        }

	        // findDeclaredMethod may give null, in which case that property keeps its default of
	        // "" or false.
	        Method getPathMethod = reflectionManager.findDeclaredMethod(storageVolumeClass, "getPath", null);
	        Method isRemovableMethod = reflectionManager.findDeclaredMethod(storageVolumeClass, "isRemovable", null);
	        Method isEmulatedMethod = reflectionManager.findDeclaredMethod(storageVolumeClass, "isEmulated", null);


	        // An exception inside the loop is logged and skips only that one volume.
	        for (int i = 0; ((volumes != null) && (i < volumes.length)); ++i) {
	        	try {
	        		if (volumes[i] != null) {
		        		JSONObject volumeInfo = null; // init per volume
			        	String mountPoint = "";
			        	boolean removable = false;
			        	boolean emulated = false;

			        	if (getPathMethod != null) {
			        		mountPoint = (String) getPathMethod.invoke(volumes[i]);
			        	}
			        	if (isRemovableMethod != null) {
			        		removable = ((Boolean)isRemovableMethod.invoke(volumes[i])).booleanValue();
			        	}
			        	if (isEmulatedMethod != null) {
			        		emulated = ((Boolean) isEmulatedMethod.invoke(volumes[i])).booleanValue();
			        	}

			        	volumeInfo = new JSONObject();
			        	volumeInfo.put("Removable", removable);
			        	volumeInfo.put("Emulated", emulated);
			        	if (fieldMSubSystem != null) {
			        		String subSystem = (String) fieldMSubSystem.get(volumes[i]);
			        		volumeInfo.put("SubSystem", subSystem);

			        		// Any volume whose subsystem is "sd" (in any case) becomes the card,
			        		// so the last such volume in the list wins.
			        		if ((subSystem != null) && (subSystem.compareToIgnoreCase("sd") == 0)) {
			        			m_sdCardPath = mountPoint;
			        		}
			        	}
			        	else {
			        		// Without a subsystem, the first removable volume whose path does not
			        		// contain "usb" in any case is taken; for example, /storage/usbotg is
			        		// passed over. Later matches are ignored because the path is no longer
			        		// null.
			        		if (removable && (m_sdCardPath == null) && (mountPoint != null) && !(mountPoint.toLowerCase().contains("usb"))) {
			        			m_sdCardPath = mountPoint;
			        		}
			        	}

			        	// When getPath is unavailable, every volume is stored under the key "",
			        	// and the last one wins.
			        	m_storageVolumeMap.put(mountPoint, volumeInfo);
	        		}

	        	} catch (final Exception e) {
		        	LogUtil.logError("[StorageInfo] (SetPartitionsList) Exception_1: " + e);
		        }
	        }
		} catch (Exception ed) {
			LogUtil.logError("[StorageInfo] (SetPartitionsList) Exception_2: " + ed);
		}

		// Runs only when the volume list did not yield a card path.
		if (m_sdCardPath == null) {
			FileReader fr = null;
			FileReader frmount = null;
			BufferedReader brmount = null;
			// vold.fstab is opened first. If that fails, /proc/mounts is never read, sMountPoints
			// stays empty, and fr stays null, so the parsing block below is skipped.
			File file1 = new File("/system/etc/vold.fstab");
			File file0 = new File("/proc/mounts");

			try {
				fr = new FileReader(file1);
				frmount = new FileReader(file0);

				brmount = new BufferedReader(frmount);
				StringBuilder sbMounts = new StringBuilder();
				String sLine = "";        
				while ((sLine = brmount.readLine()) != null) {
					sbMounts.append(sLine);
				}

				sMountPoints = sbMounts.toString();
			} catch (Exception e) {
				LogUtil.logError("[StorageInfo] (SetPartitionsList) Exception_3: " + e);
			}

			BufferedReader br = null;
			String sLine = "";

			try {
				if (fr != null) {
					br = new BufferedReader(fr);              
					while ((sLine = br.readLine()) != null) {
						sLine = sLine.trim();
						// A line such as "dev_mount sdcard /mnt/sdcard auto
						// /devices/platform/mmc_host" is split on single whitespace characters,
						// and its third token, /mnt/sdcard, is the mount path.
						if (sLine.startsWith("dev_mount")) {
							String splits[] = sLine.split("\\s");
							if (splits.length > 2) {
								String sPath = splits[2];
								// The path is accepted if the line names mmc_host, or if the path
								// is longer than four characters and appears somewhere in the
								// /proc/mounts text.
								if (sLine.toLowerCase().contains("mmc_host") || (sPath.length() > 4 && sMountPoints.contains(sPath))) {
									m_partitionsList.put(new File(sPath), true);
								
									// An accepted path becomes the card when it is unknown to the
									// volume map and differs from the primary external directory,
									// or when the volume map marks it Removable.
									if (m_sdCardPath == null) {
										if (!m_storageVolumeMap.containsKey(sPath)) {
											if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(sPath))
												m_sdCardPath = sPath;
										}
										else {
											boolean removable = false;
											try {
												removable = m_storageVolumeMap.get(sPath).getBoolean("Removable");
											} catch (Exception e) {
												LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to get Removable: " + e);
											}

											if (removable) {
												m_sdCardPath = sPath;
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (IOException e) {
				LogUtil.logError("[StorageInfo] (SetPartitionsList) Exception_4: " + e);
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
						LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to close fr FileReader: " + e);
					}
				}

				if (frmount != null) {
					try {
						frmount.close();
					} catch (IOException e) {
						LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to close frmount FileReader: " + e);
					}
				}

				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to close br BufferedReader: " + e);
					}
				}

				if (brmount != null) {
					try {
						brmount.close();
					} catch (IOException e) {
						LogUtil.logError("[StorageInfo] (SetPartitionsList) failed to close brmount BufferedReader: " + e);
					}
				}
			}
		}
	}

	// Sizes each installed app with StorageStatsManager.queryStatsForUid on the app's own storage
	// volume, using app + cache + data bytes. A package whose query or JSON building throws is
	// logged and left out of the array. Each entry has Name, Label, Size and IsThirdParty, plus
	// Running only when the app is in the running set.
	private JSONArray GetAppsStorageUsageAboveOreo() {
		LogUtil.logDebugAlt("[GetAppsStorageUsageAboveOreo] Device is above android 8 (oreo), calculate apps storage using StorageStatsManager API");
		JSONArray appsUsage = new JSONArray();

		List<ApplicationInfo> installedApps =
				m_ctxContext
						.getPackageManager()
						.getInstalledApplications(512);
		StorageStatsManager stats =
				(StorageStatsManager)m_ctxContext.getSystemService(Context.STORAGE_STATS_SERVICE);

		long totalAppsSize = 0;
		HashMap<String, Boolean> runningApps = ApplicationUtils
				.GetCurrentRunningApps(m_ctxContext);

		for (ApplicationInfo appInfo : installedApps) {
			try {
				JSONObject packageData = new JSONObject();

				StorageStats storageStats = stats
						.queryStatsForUid(
								appInfo.storageUuid, appInfo.uid);

				// The ApplicationInfo is cached in the shared map, and the flags below are read
				// from the cached entry, which may come from an earlier call.
				if (!m_mapPackageApplicationInfo.containsKey(
						appInfo.packageName)) {
					m_mapPackageApplicationInfo
							.put(appInfo.packageName, appInfo);
				}

				ApplicationInfo appInstallInfo = m_mapPackageApplicationInfo
						.get(appInfo.packageName);

				long appTotaldataSize = 0;

				// For example, 40 MB of app, 5 MB of cache and 15 MB of data give a Size of 60 MB
				// in bytes.
				appTotaldataSize += storageStats.getAppBytes();
				appTotaldataSize += storageStats.getCacheBytes();
				appTotaldataSize += storageStats.getDataBytes();

				totalAppsSize += appTotaldataSize;

				long totalAppsSizeMb = (totalAppsSize / 1024) / 1024;

				packageData.put("Name", appInfo.packageName);
				packageData.put("Label", ApplicationUtils
						.GetPackageLabel(m_ctxContext, appInfo.packageName));
				packageData.put("Size", appTotaldataSize);

				// Running is only ever written as true; a stopped app simply has no Running key.
				if (runningApps.containsKey(appInfo.packageName)) {
					packageData.put("Running", true);
				}

				boolean isThirdParty = true;

				// Apps flagged as system apps or as updated system apps count as not third party;
				// an app with neither flag is third party.
				if (
						(appInstallInfo != null)
								&& (((appInstallInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || (((appInstallInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)))) {
					isThirdParty = false;
				}

				packageData.put("IsThirdParty", isThirdParty);

				appsUsage.put(packageData);

			} catch (Exception e) {
				LogUtil.logError("[StorageInfo] (GetAppsStorageUsageAboveOreo) Exception while getting info for package: " + appInfo.packageName + ":" + e);
			}
		}

		return appsUsage;
	}


	// Sums app sizes for one volume in StorageUsage. Each callback adds fields chosen by the two
	// flags, and the callback that makes the count reach the expected total publishes the sum
	// through appsReady.
	public class StatsObserver extends IPackageStatsObserver.Stub
	{
		public int m_nAppsReceived = 0;
		public int m_nNumberOfApps = 0;
		public long m_uAppsSize = 0;
		public boolean m_bIsData = false;
		public boolean m_bIsExternalEmulated = false;

		/**
		 * nNumberOfApps must equal the number of size requests made with this observer; the
		 * completion check compares against it exactly.
		 */
		public StatsObserver(boolean bIsData, boolean bIsExternalEmulated, int nNumberOfApps)
		{
			m_bIsData = bIsData;
			m_bIsExternalEmulated = bIsExternalEmulated;
			m_nNumberOfApps = nNumberOfApps;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean bSucceeded)
		{
			// The fields added are: emulated external without data adds code, obb and external
			// code; emulated with data adds nothing; data that is not emulated adds code, cache
			// and data; neither adds external obb and external code.
			synchronized(this) {
				if (m_bIsExternalEmulated) {
					if (!m_bIsData)
						m_uAppsSize += pStats.codeSize + pStats.externalObbSize + pStats.externalCodeSize;
				}
				else {
					if (m_bIsData) {
						m_uAppsSize += pStats.codeSize + pStats.cacheSize + pStats.dataSize;
					}
					else {
						// everything inside "Device Storage" : external obb, external code
						m_uAppsSize += pStats.externalObbSize + pStats.externalCodeSize;
					}
				}

				// The count starts at one for the first callback, so with zero apps no notify ever
				// happens, and the waiter in StorageUsage returns only on its 15 second timeout.
				if (++m_nAppsReceived == m_nNumberOfApps) {
					// The total is boxed into a Long in obj, which StorageUsage casts back to
					// long.
					synchronized(appsReady) {
						appsReady.obj = (Object) m_uAppsSize;
						appsReady.notify();
					}
				}
			}
		}
	}

	// Collects one JSON entry per package for the pre-Oreo branch of GetAppsStorageUsage. When the
	// expected number of callbacks has arrived, it places the array in the caller's Message and
	// notifies.
	public class AppsUsageStatsObserver extends IPackageStatsObserver.Stub {
		public int m_nNumberOfApps = 0;
		public int m_nAppsReceived = 0;
		public long totalAppsSize = 0;
		public final Message m_appsUsageMessage;
		public JSONArray m_appsUsage = new JSONArray();
		public final HashMap<String, Boolean> m_mapCurrentRunningApps;

		public AppsUsageStatsObserver(int nNumberOfApps, Message message) {
			super();
			m_appsUsageMessage = message;
			m_nNumberOfApps = nNumberOfApps;
			// The set of running apps is read once, at construction, and used for every callback.
			m_mapCurrentRunningApps = ApplicationUtils.GetCurrentRunningApps(m_ctxContext);
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean bSucceeded) {
			synchronized(this) {
				JSONObject appUsage = new JSONObject();

				// Size covers code and data plus the external obb, data, media and code sizes; for
				// example 10 + 20 + 0 + 5 + 3 + 2 gives 40.
				long uCodeSize = pStats.codeSize + pStats.dataSize;
				long uPackageSize = uCodeSize + pStats.externalObbSize +
						pStats.externalDataSize + pStats.externalMediaSize + pStats.externalCodeSize;

				try {
					appUsage.put("Name",pStats.packageName);
					appUsage.put("Label", ApplicationUtils.GetPackageLabel(m_ctxContext, pStats.packageName));
					appUsage.put("Size", uPackageSize);
					totalAppsSize += uPackageSize;

					if ((m_mapCurrentRunningApps != null) && m_mapCurrentRunningApps
							.containsKey(pStats.packageName)) {
						appUsage.put("Running", true);
					}

					// If a package's info is not yet in the shared map when its callback arrives,
					// IsThirdParty stays true.
					ApplicationInfo appInstallInfo = m_mapPackageApplicationInfo.get(pStats.packageName);
					boolean isThirdParty = true;
					if ((appInstallInfo != null) && (((appInstallInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || (((appInstallInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)))) {
						isThirdParty = false;
					}

					appUsage.put("IsThirdParty", isThirdParty);

					m_appsUsage.put(appUsage);
				} catch (Exception e) {
					LogUtil.logError("[StorageInfo] (onGetStatsCompleted) Exception: " + e);
				}



				// The completing callback is the one that releases message.wait() in
				// GetAppsStorageUsage.
				if (++m_nAppsReceived == m_nNumberOfApps) {
					synchronized(m_appsUsageMessage) {
						m_appsUsageMessage.obj = (Object)m_appsUsage;
						m_appsUsageMessage.notify();
					}
				}
			}
		}
	}

	// Returns an object whose AppsStorageUsage key holds the per-app array. On Oreo and later the
	// array is built synchronously; before that, sizes come from asynchronous package manager
	// callbacks. Any failure leaves the key out.
	public JSONObject GetAppsStorageUsage()
	{
		JSONObject json = new JSONObject();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				json.put("AppsStorageUsage", GetAppsStorageUsageAboveOreo());
			}catch (final Exception e) {
				LogUtil.logDebugAlt("[StorageInfo] (GetAppsStorageUsage) Exception: " + e);
			}
			return json;
		}
		else {
			Message message = new Message();

			// The message's monitor is held while all requests are issued. An early callback
			// therefore blocks in synchronized(m_appsUsageMessage) until wait() releases the
			// monitor, so the notify cannot come before the wait begins.
			synchronized(message) {
				List<ApplicationInfo> listAppsFilteredMask = ApplicationUtils
						.GetInstalledApps(m_ctxContext, 512);
				AppsUsageStatsObserver
						observer =
						new AppsUsageStatsObserver(listAppsFilteredMask
								.size(), message);

				PackageManager pm = m_ctxContext.getPackageManager();

				// Lookup pm so we can pass in and use for each observer
				try {
					Method getPackageSizeInfo = pm.getClass().getMethod(
							"getPackageSizeInfo",
							String.class,
							IPackageStatsObserver.class);

					// Retrieve info for each package apps
					for (ApplicationInfo info : listAppsFilteredMask) {
						// The size request is sent before the package is cached in the shared map
						// that the observer reads for IsThirdParty.
						getPackageSizeInfo.invoke(pm, info.packageName, observer);
						if (!m_mapPackageApplicationInfo
								.containsKey(info.packageName)) {
							m_mapPackageApplicationInfo.put(info.packageName, info);
						}
					}

					// Wait for all observers to return...
					message.wait();

					// The observer has placed its JSONArray in obj by the time the wait returns.
					json.put("AppsStorageUsage", message.obj);
				} catch (Exception e) {
					LogUtil.logDebugAlt(e.toString());
				}
			}
		}
		return json;
	}

	// Free blocks times block size of the primary external storage directory; for example,
	// 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes. Free blocks include those
	// reserved for root.
	public static long GetFreeExternalStorageSize()
	{
		StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long uBlockSize = external.getBlockSizeLong();
		long uFree      = external.getFreeBlocksLong();
		long uSize      = uFree *  uBlockSize;  // Size of free available memory
		return uSize;
	}
	
	// Block count times block size of the primary external storage directory.
	public static long GetTotalExternalStorageSize()
	{
		StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long uBlockSize = external.getBlockSizeLong();
		long uBlockCount      = external.getBlockCountLong();
		long uSize = uBlockCount * uBlockSize;
		return uSize;
	}

	// Reads the same directory and fields as GetFreeExternalStorageSize, so it returns the same
	// figure.
	public static long GetFreenternalStorageSize()
	{
		StatFs internal = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long uBlockSize = internal.getBlockSizeLong();
		long uAvailable = internal.getFreeBlocksLong();
		long uSize      = uAvailable * uBlockSize;
		return uSize;
	}

	// Reads the same directory and fields as GetTotalExternalStorageSize, so it returns the same
	// figure.
	public static long GetTotalInternalStorageSize()
	{
		StatFs internal = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long uBlockSize = internal.getBlockSizeLong();
		long uBlockCount = internal.getBlockCountLong();
		long uSize = uBlockCount * uBlockSize;
		return uSize;
	}

	// Rounds the primary external storage size up to a common device capacity. The whole GiB count
	// is truncated, so 7.9 GiB becomes 7 and returns 8 GiB, and 25 GiB returns 32 GiB. Sizes of
	// exactly 8, 16, 32, 64 or 128 GiB (including 8.5 GiB, which truncates to 8), under 1 GiB, and
	// 256 GiB or more fall through and return the raw byte count.
	public static long GetModelCapacity()
	{
		StatFs deviceMemory = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long uBlockSize = deviceMemory.getBlockSizeLong();
		long uTotal = deviceMemory.getBlockCountLong() * uBlockSize;
		
		// first below 8GB
		int nTotalGB = (int)(uTotal / 1024 / 1024 / 1024);
		
		if ((0 < nTotalGB) && (nTotalGB < 8))
			return (long)(8L * 1024L * 1024L * 1024L);
		else if ((8 < nTotalGB) && (nTotalGB < 16))
			return (long)(16L * 1024L * 1024L * 1024L);
		else if ((16 < nTotalGB) && (nTotalGB < 32))
			return (long)(32L * 1024L * 1024L * 1024L);
		else if ((32 < nTotalGB) && (nTotalGB < 64))
			return (long)(64L * 1024L * 1024L * 1024L);
		else if ((64 < nTotalGB) && (nTotalGB < 128))
			return (long)(128L * 1024L * 1024L * 1024L);
		else if ((128 < nTotalGB) && (nTotalGB < 256))
			return (long)(256L * 1024L * 1024L * 1024L);

		return uTotal; // else use the result as the model capacity
	}

	// Adds the total bytes of the root, data and /vendor filesystems, or only root and data when
	// /vendor cannot be opened. The result is returned in whole GiB, not bytes: 3 + 50 + 0.5 GiB
	// is 53.5 and rounds to 54.
	public static long GetSystemStorageSize()
	{
		StatFs system = null;
		// A StatFs that cannot be built is left null, and the exception is swallowed.
		try { system = new StatFs(Environment.getRootDirectory().getPath()); } catch (Exception es) {}
		StatFs data = null;
		try { data = new StatFs(Environment.getDataDirectory().getPath()); } catch (Exception ed) {};
		StatFs vendor = null;
		try { vendor = new StatFs("/vendor"); } catch (Exception e) {};

		long uTotalSystemSize = 0;

		if(vendor != null){
			long uSystemSize = system.getTotalBytes();
			long uDataSize = data.getTotalBytes();
			long uVendorSize = vendor.getTotalBytes();
			long uTotalSize = uSystemSize + uDataSize + uVendorSize;
			uTotalSystemSize = uTotalSize;
		}
		else{
			// Here a null root or data StatFs ends in the catch and leaves the result at 0.
			try {
				long uSystemSize = system.getTotalBytes();
				long uDataSize = data.getTotalBytes();
				uTotalSystemSize = uSystemSize + uDataSize;
			} catch (Exception ex) {}
		}

        uTotalSystemSize = ((long)Math.round(uTotalSystemSize / 1024.0 / 1024 / 1024));
		return uTotalSystemSize;
	}

	// Measures one volume on a new thread, writing into jsRet. The keys are Path, Total, Free and
	// Used; extended mode adds Video, Image, Audio, Doc, Apps and Other. The call counter is
	// incremented before the thread starts, so WaitForStorageUsage sees the pending work even if
	// the thread has not yet run.
	private void StorageUsage(File fPath, final boolean bExtended, final boolean bCalcApps, final boolean bIsData, final boolean bIsExternalEmulated, final JSONObject jsRet)
	{
		++m_nStorageUsageCallRefCount;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					long uOtherSize = 0;
					// All category keys start at zero, so each one exists and holds a Long for the
					// summing loop below.
					if (bExtended) {
						jsRet.put("Video", 0L);
						jsRet.put("Image", 0L);
						jsRet.put("Audio", 0L);
						jsRet.put("Doc", 0L);
						jsRet.put("Apps", 0L);

						// The partition scan runs lazily, only while no fstab partition has been
						// recorded.
						if (m_partitionsList.isEmpty())
							SetPartitionsList();

						listFilesForPath(m_ctxContext, fPath);
						// The sizes by type are Storage's counts for the primary volume, the one
						// whose apps are counted too; other volumes keep them at zero.
						if (bCalcApps)
							listFiles(jsRet, false);

						// Locking the instance serializes the apps count across concurrent
						// StorageUsage threads. wait() releases only appsReady's monitor, so no
						// other thread can replace appsReady while this one is waiting on it.
						if  (bCalcApps) synchronized(StorageInfo.this) {
							try
							{
								appsReady = new Message();
								LogUtil.logError("initialized appsReady");
								// Holding appsReady's monitor while the requests are sent keeps an
								// early-finishing StatsObserver from notifying before the wait
								// below starts.
								synchronized(appsReady) {
									try { 
										List<ApplicationInfo> listAppsFilteredMask = ApplicationUtils.GetInstalledApps(m_ctxContext, 512);
										PackageManager pm = m_ctxContext.getPackageManager();

										// Lookup pm so we can pass in and use for each observer
										Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);

										LogUtil.logError("got getPackageSizeInfo method by reflection");
										StatsObserver observer = new StatsObserver(bIsData, bIsExternalEmulated, listAppsFilteredMask.size());

										// Retrieve info for each package apps
										for (ApplicationInfo info : listAppsFilteredMask) {
											getPackageSizeInfo.invoke(pm, info.packageName, observer);
										}
									} catch (final Exception e) {
										LogUtil.logError("[StorageInfo] (StorageUsage) Exception: " + e);
									}

									// Wait for all observers to return...
									LogUtil.logDebugAlt("Waiting for all Storage Usage answers...");
									// Waits at most 15000 ms. If the callbacks do not all arrive,
									// obj stays null and Apps keeps its zero.
									appsReady.wait(15000);
									LogUtil.logDebugAlt("Finished waiting for all Storage Usage answers...");
									if (appsReady.obj != null)
										jsRet.put("Apps",(long)appsReady.obj);
								}
							} catch (final InterruptedException e) {
								LogUtil.logError("[StorageInfo] (StorageUsage) Exception_2: " + e);
							}
						}

						// At this point jsRet holds only the five category keys, so uOtherSize
						// becomes Video + Image + Audio + Doc + Apps. A value that is not a Long
						// is logged and skipped.
						synchronized(jsRet) {
							for (final Iterator<String> it = jsRet.keys(); it.hasNext();) {
								try {
									final String strKey = it.next();
									final long uVal = (Long)jsRet.get(strKey);
									uOtherSize += uVal;
								} catch (final Exception e) {
									LogUtil.logError("[StorageInfo] (StorageUsage) Exception_3: " + e);
								}
							}
						}
					}

					jsRet.put("Path", fPath.getPath());

					StatFs stat = new StatFs(fPath.getPath());
					long uBlockSize  = stat.getBlockSizeLong();
					long uFree = stat.getAvailableBlocksLong();
					long uTotal = stat.getBlockCountLong();

					// Only the card path gets its real block total. Every other path reports
					// GetModelCapacity, the rounded primary size, so for example a 25 GiB data
					// volume is shown as 32 GiB.
					if (fPath.getPath().equals(m_sdCardPath)) {
						jsRet.put("Total", uTotal*uBlockSize);
					}
					else {
						jsRet.put("Total", GetModelCapacity());
					}

					jsRet.put("Free", uFree*uBlockSize);
					// Free uses available blocks, so Used also includes the blocks reserved for
					// root.
					jsRet.put("Used", jsRet.getLong("Total") - jsRet.getLong("Free"));
					if (bExtended) {
						// For example, Total 64 GiB, Free 20 GiB and categories summing to 30 GiB
						// give Used 44 GiB and Other 14 GiB.
						jsRet.put("Other", ((long)jsRet.get("Used")) - uOtherSize);
					}
				}
				catch (Exception e){
					LogUtil.logError("[StorageInfo] (StorageUsage) Exception_4: " + e);
				}
				// The return count is incremented even after an exception, so the waiter's counts
				// still match.
				synchronized(m_objStorageUsageWaiter) {
					++m_nStorageUsageRetRefCount;
					m_objStorageUsageWaiter.notify();
				}
			}
		}).start();
	}

	// Blocks until every started StorageUsage thread has returned. After each notify it checks
	// again by calling itself, then resets both counters to zero. An interrupt ends the wait and
	// the counters are reset anyway.
	private void WaitForStorageUsage()
	{
		synchronized(m_objStorageUsageWaiter) {
			if (m_nStorageUsageCallRefCount != m_nStorageUsageRetRefCount) {
				try {
					m_objStorageUsageWaiter.wait();
					WaitForStorageUsage();
				} catch (final InterruptedException e) {
					LogUtil.logError("[StorageInfo] (WaitForStorageUsage) Exception: " + e);
				}
			}
			m_nStorageUsageCallRefCount = 0;
			m_nStorageUsageRetRefCount = 0;
		}
	}

	// Builds DeviceMemory, InternalStorage and ExternalStorage entries. The primary external
	// storage is placed under one of these keys according to whether it is removable and emulated.
	// The data directory, the SD card and a non-removable volume from the volume map fill keys
	// that are still missing. The measurements run on background threads and are complete when the
	// final wait returns.
	public JSONObject GetStorageInfoEx(final boolean bExtended) {
		final JSONObject json = new JSONObject();

		try {
			// is external storage emulated
			boolean bIsEmulateEnabled = Environment.isExternalStorageEmulated(); 
	
			// use hidden method in order to get the real external storage path
			String strExternalPath = null;
			try
			{
				// The hidden Environment method is called by reflection; if that fails, the
				// EXTERNAL_STORAGE environment variable is used.
				Method methodLegacy = Environment.class.getMethod(
						"getLegacyExternalStorageDirectory");
				strExternalPath = methodLegacy.invoke(null).toString();
			}
			catch (Exception e)
			{
				// fallback to the old method
				strExternalPath = System
						.getenv("EXTERNAL_STORAGE");
			}
			// and to the public API where the environment does not name it
			if (strExternalPath == null)
				strExternalPath = Environment.getExternalStorageDirectory().toString();

			final String strInternalPath = Environment.getDataDirectory().toString();

			String strSDcardPath = "";
			// sd card path as reported, kept even when it equals the external path
			String strSDcardMountPath = "";
			// GetSDCardInfo also runs SetPartitionsList, which fills the volume map scanned near
			// the end of this method.
			JSONObject sdCardInfo = GetSDCardInfo();
			boolean bSdCardAvailable = false;
			if (sdCardInfo.has("Path")) {
				strSDcardPath = sdCardInfo.getString("Path");				
				strSDcardMountPath = strSDcardPath;
				bSdCardAvailable = sdCardInfo.has("Mounted") ? sdCardInfo.getBoolean("Mounted") : false;
				// A card at the primary path is cleared here so that it is not measured a second
				// time as a separate card.
				if (strSDcardPath.compareTo(strExternalPath) == 0)
					strSDcardPath = null;
			}
			else {
				strSDcardPath = null;
			}

			// strExternalPath
			File externalStorage = new File(strExternalPath);
			JSONObject jsExternalStorage = new JSONObject();
			// The thread fills jsExternalStorage while this method goes on, so json may hold the
			// object before its values are complete.
			StorageUsage(externalStorage, bExtended, true, false, bIsEmulateEnabled, jsExternalStorage);
			jsExternalStorage.put("Primary", true);

			// INTERNAL_STORAGE
			String sInternalMem = System.getenv("INTERNAL_STORAGE");
			if (sInternalMem == null)
				sInternalMem = "";
			
			// Removable primary storage that differs from INTERNAL_STORAGE is listed as
			// ExternalStorage, but only when it is the mounted card. Emulated storage becomes
			// DeviceMemory; anything else becomes InternalStorage.
			if (Environment.isExternalStorageRemovable() && (sInternalMem.compareToIgnoreCase(strExternalPath) != 0)) {
				// non emulated external storage
				if((strSDcardMountPath.compareTo(strExternalPath) == 0) && bSdCardAvailable)
					json.put("ExternalStorage", jsExternalStorage);
			} else if (bIsEmulateEnabled) {
				// emulated internal
				json.put("DeviceMemory", jsExternalStorage);
			} else {
				// not emulated internal
				json.put("InternalStorage", jsExternalStorage);
			}

			// The data directory is measured, with apps counted as data, whenever the primary
			// storage did not already become DeviceMemory.
			if (!json.has("DeviceMemory")) {
				File data = new File(strInternalPath);
				JSONObject jsData = new JSONObject();
				StorageUsage(data, bExtended, true, true, bIsEmulateEnabled, jsData);
				json.put("DeviceMemory", jsData);
			}


			// A mounted card that differs from the primary path is measured without app sizes,
			// unless the primary already took the ExternalStorage key.
			if ((strSDcardPath != null) && bSdCardAvailable && !json.has("ExternalStorage")) {
				File sdCard = new File(strSDcardPath);
				JSONObject jsSdCard = new JSONObject();
				StorageUsage(sdCard, bExtended, false, false, bIsEmulateEnabled, jsSdCard);
				json.put("ExternalStorage", jsSdCard);
			}

			// Only the first non-removable volume whose subsystem does not name usb is tried. A
			// key is skipped only when it equals both the data path and the external path. The
			// volume is measured synchronously, since WaitForStorageUsage also waits for the
			// earlier threads, and it is kept only when its Total is not zero.
			if (!json.has("InternalStorage")) {
				// scan for a known non-removable volume that is not usb
				Iterator<String> it = m_storageVolumeMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					boolean removable = false;
					try {
						removable = m_storageVolumeMap.get(key).getBoolean("Removable");
					} catch (Exception e) {
						LogUtil.logError("[StorageInfo] (GetStorageInfoEx) failed to get Removable value " + e);
					}

					JSONObject jsonObj = m_storageVolumeMap.get(key);
					String strSubSystem = null;
					if ((jsonObj != null) && jsonObj.has("SubSystem")) {
						strSubSystem = jsonObj.getString("SubSystem");
					}

					if (!removable && ((strSubSystem == null) || !strSubSystem.toLowerCase().contains("usb"))) {
						if ((key.compareTo(strInternalPath) == 0) && (key.compareTo(strExternalPath) == 0)) {
							continue;
						} else {
							try {
								File file = new File(key);
								JSONObject jsIntSdCard = new JSONObject();
								StorageUsage(file, bExtended, false, false, bIsEmulateEnabled, jsIntSdCard);
								WaitForStorageUsage();
								if (jsIntSdCard.getInt("Total") != 0)
									json.put("InternalStorage", jsIntSdCard);
							} catch (Exception e) {
								LogUtil.logError("[StorageInfo] (GetStorageInfoEx) Exception: " + e);
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.logError("[StorageInfo] (GetStorageInfoEx) Exception_2: " + e);
		}

		// Makes sure every object placed in json has been filled before it is returned.
		WaitForStorageUsage();

		return json;
	}

	@SuppressLint("NewApi")
	public JSONObject GetSDCardInfo() {
		String strTargetDir = "";
		final JSONObject json = new JSONObject();
		
		try
		{
			SetPartitionsList();

			if (m_sdCardPath == null) {
				if (Environment.isExternalStorageRemovable()) {
					m_sdCardPath = Environment.getExternalStorageDirectory().getPath();
				}
			}

			if (m_sdCardPath == null) {
				// try to get a common removable storage path
				File[] files = ContextCompat.getExternalFilesDirs(m_ctxContext, null);
				// With a single entry there is only the primary storage, so the search needs at
				// least two.
				if (files.length > 1) {
					for (File file : files) {
						if (Environment.isExternalStorageRemovable(file)) {
							try {
								m_sdCardPath = file.getPath().split("/Android")[0];
								break;
							} catch (Exception e) {
								LogUtil.logError("[StorageInfo] (GetSDCardInfo) Failed to parse sdcard path, Exception: " + e);
							}
						}
					}
				}
			}

			json.put("Available", false);

			if (m_sdCardPath != null) {
				// The "mount" binder is obtained through the hidden ServiceManager. The string it
				// returns for the path is used as the state; if it is null or empty, or the call
				// fails, getExternalStorageState for the path is used instead.
				Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
				Method method = serviceManagerClass.getMethod("getService",new Class[] { String.class });
				Object remoteService = method.invoke(null, new Object[] { "mount" });
				MountService mountService = MountService.MountServiceStub.asInterface((IBinder) remoteService);

				try
				{
					strTargetDir = mountService.getMountPoint(m_sdCardPath);

					if (strTargetDir == null || "".equals(strTargetDir)) {
						throw new Exception();
					}
				} catch (final Exception ex) {
					try {
						strTargetDir = Environment.getExternalStorageState(new File(m_sdCardPath));
					} catch (Exception e) {
						LogUtil.logError("[StorageInfo] (GetSDCardInfo) Failed fetching SDCard state, Exception: " + e);
					}
				}
				
				if (strTargetDir == null) {
					strTargetDir = "";
				}

				json.put("Available", true);
				json.put("Path", m_sdCardPath);
				json.put("State", strTargetDir);
				// Mounted is true for the mounted and read-only mounted states. Present is false
				// only for unknown, removed, bad removal or "eject"; an empty state gives Mounted
				// false and Present true.
				json.put("Mounted", ((strTargetDir.compareToIgnoreCase(Environment.MEDIA_MOUNTED) == 0) || (strTargetDir.compareToIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY) == 0)));
				json.put("Present",
						!(
								(strTargetDir.compareToIgnoreCase(Environment.MEDIA_UNKNOWN) == 0) ||
								(strTargetDir.compareToIgnoreCase(Environment.MEDIA_REMOVED) == 0) ||
								(strTargetDir.compareToIgnoreCase(Environment.MEDIA_BAD_REMOVAL) == 0) ||
								(strTargetDir.compareToIgnoreCase("eject") == 0)
						)
				);
			}

		} catch (Exception e) {
			LogUtil.logError("[StorageInfo] (GetSDCardInfo) Failed fetching SD Card information, Exception: " + e);
		}

		return json;
	}

	// Flat summary built from the static size getters; an exception stops filling, and the keys
	// written so far are returned.
	public JSONObject GetStorageInfo() {
		final JSONObject json = new JSONObject();
		try
		{

			json.put("FreeExternalStorageSize", GetFreeExternalStorageSize());
			json.put("TotalExternalStorageSize", GetTotalExternalStorageSize());

			json.put("FreeInternalStorageSize", GetFreenternalStorageSize());
			json.put("TotalInternalStorageSize", GetTotalInternalStorageSize());

			json.put("IsExternalStorageRemoveable", Environment.isExternalStorageRemovable());
		}catch (final Exception e) {
			LogUtil.logError("[StorageInfo] (GetStorageInfo) Exception: " + e);
		}
		return json;
	}

	// Looks up the entry keyed by the decimal type, so type 2 reads key "2", and returns its
	// "size". A missing object or field gives 0.
	public static long getSizeOfContentType(JSONObject jStorage, int type) {
		if (jStorage == null) {
			return 0;
		}

		JSONObject jSrettStorage = jStorage
				.optJSONObject(String.valueOf(type));

		if (jSrettStorage != null) {
			return jSrettStorage.optLong("size", 0);
		}
		return 0;
	}

	// Asks the Storage service for sizes of the listed directories and content types and writes
	// Audio, Image, Video and Doc into jFileTypes. That is the same object that is returned, so
	// StorageUsage's call updates jsRet in place. With bWithApps, the app directory's sizes are
	// added to the main directory's; for example, 100 of main audio plus 20 of app audio gives
	// 120.
	public static JSONObject listFiles(JSONObject jFileTypes, boolean bWithApps) {
		// directories: main dir, and the apps dir when requested
		JSONArray jDirsList = new JSONArray();
		jDirsList.put(0);
		if (bWithApps) {
			jDirsList.put(1);
		}

		// content types: audio, image, video, document
		JSONArray jFileTypesList = new JSONArray();
		jFileTypesList.put(0);
		jFileTypesList.put(1);
		jFileTypesList.put(2);
		jFileTypesList.put(3);

		JSONObject fileList = null;
		JSONObject sizeInfoList = jFileTypes == null ? new JSONObject() : jFileTypes;

		ServiceName eType = ServiceName.Storage;
		Storage storage = (Storage) ServiceManager.getService(eType.toString()
				.toLowerCase(Locale.ENGLISH));

		if (storage == null) {
			LogUtil.logError("[StorageInfo] (fileList) Storage service is not initialized");
			return sizeInfoList;
		}

		try {
			// awaitValue blocks the calling thread until the service answers; StorageUsage calls
			// this from its background thread.
			fileList = (JSONObject) storage.getStorageContentList(jDirsList, jFileTypesList).awaitValue();

			JSONObject jsonMainDir = fileList.optJSONObject(String
					.valueOf(0));
			long uAudioSize = 0;
			long uImageSize = 0;
			long uVideoSize = 0;
			long uDocSize = 0;

			if (jsonMainDir != null) {
				uAudioSize = getSizeOfContentType(jsonMainDir, 0);
				uImageSize = getSizeOfContentType(jsonMainDir, 1);
				uVideoSize = getSizeOfContentType(jsonMainDir, 2);
				uDocSize = getSizeOfContentType(jsonMainDir, 3);

				sizeInfoList.put("Audio", uAudioSize);
				sizeInfoList.put("Image", uImageSize);
				sizeInfoList.put("Video", uVideoSize);
				sizeInfoList.put("Doc", uDocSize);
			}

			// If the main directory entry is missing, the app directory's sizes are written on
			// their own.
			if (bWithApps && fileList.optJSONObject(String.valueOf(1)) != null) {
				uAudioSize += getSizeOfContentType(fileList.optJSONObject(String.valueOf(1)), 0);
				uImageSize += getSizeOfContentType(fileList.optJSONObject(String.valueOf(1)), 1);
				uVideoSize += getSizeOfContentType(fileList.optJSONObject(String.valueOf(1)), 2);
				uDocSize += getSizeOfContentType(fileList.optJSONObject(String.valueOf(1)), 3);

				sizeInfoList.put("Audio", uAudioSize);
				sizeInfoList.put("Image", uImageSize);
				sizeInfoList.put("Video", uVideoSize);
				sizeInfoList.put("Doc", uDocSize);
			}
			LogUtil.logError("typesJson: " + sizeInfoList);
		} catch (Exception e) {
			LogUtil.logError("[StorageInfo] (fileList) Exception: " + e);
		}

		return sizeInfoList;
	}

	// Sums the MediaStore size of every row whose DATA path starts with this file's absolute path,
	// across the files, images, video and audio tables. It returns 0 when the path does not exist
	// or the Storage service is not registered.
	public static long listFilesForPath(Context context, File file) {
		if (!file.exists()) {
			LogUtil.logError("[StorageInfo] (fileList2) received unknown directory: " + file.getAbsolutePath());
			return 0;
		}

		long totalSize = 0;
		ServiceName eType = ServiceName.Storage;
		Storage storage = (Storage) ServiceManager.getService(eType.toString()
				.toLowerCase(Locale.ENGLISH));

		if (storage == null) {
			LogUtil.logError("[StorageInfo] (fileList2) Storage service is not initialized");
			return 0;
		}

		String[] selectionArgs;
		Uri[] uris;
		String[] projection;
		// The trailing % makes the LIKE a prefix match; for example, /storage/emulated/0 becomes
		// /storage/emulated/0%.
		selectionArgs = new String[] {file.getAbsolutePath() + "%"};
		// The VOLUME_NAME column is only available from Android 10 on, so it is requested only
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			projection = new String[]{ MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.SIZE,
					MediaStore.MediaColumns.VOLUME_NAME};
		} else {
			projection = new String[]{ MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE };
		}

		uris = new Uri[]{
				MediaStore.Files.getContentUri("external"),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };

		for (int i = 0; i < uris.length; ++i) {
			Cursor cursor = null;
			try {
				// A failing query for one table is logged, and the loop moves on to the next
				// table; the finally block closes each cursor.
				cursor = context.getContentResolver().query(uris[i], projection, MediaStore.MediaColumns.DATA + " LIKE ?", selectionArgs, null);

				JSONObject answer = Storage.countFilesAndSumSize(cursor);

				// A missing "size" in the answer adds 0.
				totalSize += answer.optLong("size");

			} catch (Exception e) {
				LogUtil.logError("[StorageInfo] (fileList2) failed ");
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		}
		LogUtil.logError("[StorageInfo] (fileList2) totalSize: " + totalSize);
		return totalSize;

	}

}
