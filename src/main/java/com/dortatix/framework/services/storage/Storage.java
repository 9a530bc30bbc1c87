/*
 * Answers storage requests that arrive through the service's IPC method map, and each handler
 * returns a Promise that it succeeds or fails. Content counts start in getStorageContentList.
 * After a permission check, they pass through queryContentByEnum and queryFilesFromDevice into
 * MediaStore, and countFilesAndSumSize reduces each cursor to a file count and byte total before
 * closing it. Per-app cache sizes come from StorageStatsManager on API 26 and later, or on older
 * releases from a reflective per-package callback scan that reports through
 * OnGetAppsStatsListener. Other handlers read usage stats, detect a removable card, or launch
 * gallery and file-manager activities.
 */
package com.dortatix.framework.services.storage;

import android.annotation.SuppressLint;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.storage.StorageInfo;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public methods are IPC handlers that report through a Promise instead of throwing;
 * queryContentByEnum, queryFilesFromDevice, countFilesAndSumSize and buildSelectionForExtension
 * are helpers returning plain values.
 */
public class Storage extends Service {
    /**
     * Ordinals are the integers clients send in storageTypes (Internal is 0, External is 1), and
     * getStorageContentList indexes values() with them directly, so reordering constants changes
     * the wire format.
     */
    public enum StorageType {
        Internal,
        External
    }

    /**
     * Ordinals 0 to 4 are the wire values for contentTypes; Temporary has no case in
     * queryContentByEnum, so it yields a null cursor and is reported as quantity 0 and size 0.
     */
    public enum ContentType {
        Audio,
        Image,
        Video,
        Documents,
        Temporary
    }

    /**
     * getCacheSize adapts this to its Promise: onGetStats succeeds with the collected array and
     * onFailure fails it with null.
     */
    public interface OnGetAppsStatsListener {
        void onFailure(Exception e);

        void onGetStats(JSONArray apps);
    }

    @Override
    public void setServiceName() {
        mServiceName = "storage";
    }

    @Override
    public void setServiceMethodsMap() {
        // Handler names here are plain strings and must match the public method names below
        // exactly, since nothing ties them together at compile time.
        mServiceMethodsMap.put(IPC.request.GET_STORAGE_CONTENT_LIST, "getStorageContentList");
        mServiceMethodsMap.put(IPC.request.GET_LAST_USED_APPS_LIST, "getLastUsedAppsList");
        mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_GALLERY, "openDeviceGallery");
        mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_FILE_MANAGER, "openDeviceFileManager");
        mServiceMethodsMap.put(IPC.request.IS_SDCARD_INSERTED, "isSdCardInserted");
        mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_FILE_MANAGER_AUDIO, "openFileManagerAudio");
        mServiceMethodsMap.put(IPC.request.GET_CACHE_SIZE, "getCacheSize");

        // Parameter names and types are listed in call order; getStorageContentList takes the
        // storage-type array first and the content-type array second, both holding enum ordinals.
        mNativeMethodParamNames.put("getStorageContentList", new String[]{"storageTypes", "contentTypes"});
        mNativeMethodParamNames.put("getLastUsedAppsList", new String[]{});
        mNativeMethodParamNames.put("openDeviceGallery", new String[]{});
        mNativeMethodParamNames.put("openDeviceFileManager", new String[]{});
        mNativeMethodParamNames.put("isSdCardInserted", new String[]{});
        mNativeMethodParamNames.put("openFileManagerAudio", new String[]{});

        mNativeMethodParamTypes.put("getStorageContentList", new Class<?>[]{JSONArray.class, JSONArray.class});
        mNativeMethodParamTypes.put("getLastUsedAppsList", new Class<?>[]{});
        mNativeMethodParamTypes.put("openDeviceGallery", new Class<?>[]{});
        mNativeMethodParamTypes.put("openDeviceFileManager", new Class<?>[]{});
        mNativeMethodParamTypes.put("isSdCardInserted", new Class<?>[]{});
        mNativeMethodParamTypes.put("openFileManagerAudio", new Class<?>[]{});
    }

    /**
     * Succeeds with true when megabyteSize is greater than DeviceMemory's Free value, for example
     * 500 against a Free of 300 gives true. It fails with null when DeviceMemory is absent or
     * StorageInfo throws.
     */
    public Promise isStorageFull(Context context, int megabyteSize) {
        Promise promise = new Promise();
        try {
            StorageInfo storageInfo = new StorageInfo(context);
            JSONObject MemoryObject = storageInfo.GetStorageInfoEx(false).optJSONObject("DeviceMemory");

            if (MemoryObject != null) {
                // A missing Free reads as -1, so any megabyteSize of 0 or more then reports the
                // storage as full.
                promise.succeed(megabyteSize > MemoryObject.optInt("Free", -1));
                return promise;
            }
        } catch (Exception e) {
            LogUtil.logError("[Storage] (isStorageFull) Exception " + e);
        }
        promise.fail(null);
        return promise;
    }

    /**
     * Lists every installed app (flags 0) and reports each one's cache bytes as {packageName,
     * cacheSize} entries; the pre-O path settles the promise from callbacks, possibly after this
     * method has returned.
     */
    public Promise getCacheSize() {
        Promise promise = new Promise();
        PackageManager packageManager = mContext.getPackageManager();
        List<ApplicationInfo> appList = packageManager.getInstalledApplications(0);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                promise.succeed(getAppsStatsOnNewVersion(appList));
            } else {
                // On this path only the listener settles the promise, through onGetStats with the
                // full array or onFailure with null.
                getAppsStatsOnOldVersion(packageManager, appList, new Storage.OnGetAppsStatsListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.logError("[Storage] (onFailure) Exception " + e);
                        promise.fail(null);
                    }

                    @Override
                    public void onGetStats(JSONArray apps) {
                        promise.succeed(apps);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.logError("[Storage] (getCacheSize) Exception " + e);
            promise.fail(null);
        }

        return promise;
    }

    /**
     * The result maps each storage ordinal, as a string key, to an object mapping each content
     * ordinal to {quantity, size}. For example storageTypes [0] and contentTypes [1, 2] give {"0":
     * {"1": {...}, "2": {...}}}. The call fails with missingPermission before any query runs.
     */
    public Promise getStorageContentList(JSONArray storageTypes, JSONArray contentTypes) {
        Promise promise = new Promise();

        if (!hasPermissionForContentType(storageTypes, contentTypes)) {
            promise.fail("missingPermission");
        } else {
            JSONObject result = new JSONObject();
            JSONObject contentTypeList;
            StorageType[] storageTypeEnumValues = StorageType.values();
            ContentType[] contentTypeEnumValues = ContentType.values();
            int len = storageTypes.length();
            int filtersLen = contentTypes.length();
            try {
                for (int i = 0; i < len; i++) {
                    // getInt throws on a non-numeric entry, and an out-of-range ordinal throws at
                    // the values() lookup; either ends both loops through the catch below.
                    int cType = storageTypes.getInt(i);
                    contentTypeList = new JSONObject();
                    for (int x = 0; x < filtersLen; x++) {
                        int cFilter = contentTypes.getInt(x);
                        // Every storage and content pair runs its own MediaStore query, and
                        // countFilesAndSumSize closes each cursor after summing it.
                        contentTypeList.put(String.valueOf(cFilter), countFilesAndSumSize(queryContentByEnum(mContext, storageTypeEnumValues[cType], contentTypeEnumValues[cFilter])));
                    }
                    // Because entries are keyed by ordinal, a storage type repeated in the request
                    // overwrites its earlier entry.
                    result.put(String.valueOf(cType), contentTypeList);
                }
            } catch (Exception e) {
                LogUtil.logError("[Storage] (getStorageContentList) Exception: " + e);
            }
            // Whatever was collected before a failure is still returned
            promise.succeed(result);
        }
        return promise;
    }

    /**
     * Picks the MediaStore collection for the content type and delegates to queryFilesFromDevice,
     * sorted by path. Returns null for Temporary or when the query setup throws.
     */
    public Cursor queryContentByEnum(Context context, StorageType storageType, ContentType contentType) {
        Cursor cursor = null;
        boolean scopedStorageEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // From Q on, the projection adds volume_name at index 2, which queryFilesFromDevice
        // filters on instead of the file path.
        String[] projection = scopedStorageEnabled ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, "volume_name"} : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};

        try {
            switch (contentType) {
                case Audio:
                    // excludeAppFiles is true only for Internal, which keeps rows on the primary
                    // volume; External gets the NOT LIKE form. excludeInternal is always true
                    // here, so the volume selection is always applied.
                    cursor = queryFilesFromDevice(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.MediaColumns.DATA + " ASC", storageType == StorageType.Internal, true);
                    break;
                case Image:
                    cursor = queryFilesFromDevice(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.MediaColumns.DATA + " ASC", storageType == StorageType.Internal, true);
                    break;
                case Video:
                    cursor = queryFilesFromDevice(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.MediaColumns.DATA + " ASC", storageType == StorageType.Internal, true);
                    break;
                case Documents:
                    // Documents are searched across the whole files collection by extension, and
                    // the OR'd extension clause is ANDed with the volume filter in
                    // queryFilesFromDevice.
                    cursor = queryFilesFromDevice(context, MediaStore.Files.getContentUri("external"), projection, buildSelectionForExtension(Arrays.asList("pdf", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "html", "rtx", "rtf", "txt")), MediaStore.MediaColumns.DATA + " ASC", storageType == StorageType.Internal, true);
                    break;
            }
        } catch (Exception e) {
            LogUtil.logError("[Storage] (queryContentByEnum) Exception: " + e);
        }
        return cursor;
    }

    @SuppressLint("NewApi")
    public Promise getLastUsedAppsList() {
        Promise promise = new Promise();

        JSONArray result = new JSONArray();

        long now;
        PackageManager packageManager = mContext.getPackageManager();
        Object usageStatsManagerObject;
        StorageStatsManager storageStatsManager = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                promise.fail(null);
                return promise;
            } else {
                usageStatsManagerObject = mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // storageStatsManager stays null below O, which later skips the size field
                    // instead of failing.
                    storageStatsManager = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
                }
            }

            if (usageStatsManagerObject != null) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) usageStatsManagerObject;

                // The window starts at the fixed calendar date set below and ends now; only day,
                // month and year are replaced, so the start keeps the current time of day.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.YEAR, 2017);
                now = System.currentTimeMillis();
                // Without usage access granted the aggregated map comes back empty, and the
                // handler then succeeds with an empty array.
                Map<String, UsageStats> stats = usageStatsManager.queryAndAggregateUsageStats(calendar.getTimeInMillis(), now);
                Set<String> sPackages = stats.keySet();

                if (!stats.isEmpty()) {
                    ApplicationInfo appInfo;
                    for (String packageName : sPackages) {
                        JSONObject appResult = new JSONObject();
                        try {
                            // Each package has its own try, so a failure drops only that package's
                            // entry and the loop moves on.
                            if (!ApplicationUtils.isSystemApp(mContext, packageName)) {
                                UsageStats usageStats = stats.get(packageName);
                                long lastUsed = usageStats.getLastTimeUsed();

                                appResult.put("packageName", packageName);
                                appResult.put("label", ApplicationUtils.GetPackageLabel(mContext, packageName));
                                // lastUsed is the UsageStats last-use time in epoch milliseconds.
                                appResult.put("lastUsed", lastUsed);
                                try {
                                    appInfo = packageManager.getApplicationInfo(packageName, 0);
                                    if (appInfo != null) {
                                        if (storageStatsManager != null) {
                                            StorageStats storageStats = storageStatsManager.queryStatsForUid(appInfo.storageUuid, appInfo.uid);
                                            // The size is code plus data plus cache bytes, for
                                            // example 40 MB of code, 10 MB of data and 5 MB of
                                            // cache give 55 MB.
                                            appResult.put("size", storageStats.getAppBytes() + storageStats.getDataBytes() + storageStats.getCacheBytes());
                                        }
                                    }
                                } catch (PackageManager.NameNotFoundException nnfe) {
                                    // A package that disappears between the usage query and this
                                    // lookup still gets an entry, only without size.
                                    LogUtil.logError("[Storage] (getLastUsedAppsList) failed to put app SIZE in result: " + nnfe);
                                }
                                result.put(appResult);
                            }
                        } catch (Exception e) {
                            LogUtil.logError("[Storage] (getLastUsedAppsList) failed to put app stats in result: " + e);
                        }
                    }
                }
            } else {
                promise.fail(null);
                return promise;
            }

        } catch (Exception e) {
            LogUtil.logError("[Storage] (getLastUsedAppsList) Exception: " + e);
            promise.fail(null);
            return promise;
        }
        promise.succeed(result);
        return promise;

    }

    /**
     * Builds a one-argument selection that keeps (LIKE) or drops (NOT LIKE) the primary volume,
     * optionally ANDed with an extra clause. Before Q the argument is the primary storage path
     * wrapped in % wildcards and tested against the file path. From Q it is the primary volume
     * name tested against volume_name. Returns null when the query throws.
     */
    public Cursor queryFilesFromDevice(Context context, Uri uri, String[] projection, String append, String sortOrder, boolean excludeAppFiles, boolean excludeInternal) {
        Cursor cursor = null;
        boolean booleanSdkVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // From Q on, the volume_name column (index 2) is filtered instead of the path
        int projectionIndex = 0;
        if (booleanSdkVersion) {
            projectionIndex = 2;
        }

        try {
            String selection;
            if (excludeAppFiles) {
                if (append != null) {
                    // Only this branch also drops paths under /system/, and it always tests the
                    // path column at index 0, even from Q.
                    selection = projection[booleanSdkVersion ? projectionIndex : 0] + " LIKE ? AND NOT " + projection[0] + " LIKE '/system/%' AND (" + append + ")";
                } else {
                    selection = projection[booleanSdkVersion ? projectionIndex : 0] + " LIKE ? ";
                }
            } else {
                if (append != null) {
                    selection = projection[booleanSdkVersion ? projectionIndex : 0] + " NOT LIKE ? AND (" + append + ")";
                } else {
                    selection = projection[booleanSdkVersion ? projectionIndex : 0] + " NOT LIKE ? ";
                }
            }

            // Before Q, a primary path of /storage/emulated/0 becomes %/storage/emulated/0%, so
            // Internal keeps rows whose path contains it and External keeps all others.
            String[] selectionArgs = new String[]{booleanSdkVersion ? MediaStore.VOLUME_EXTERNAL_PRIMARY : "%" + Environment.getExternalStorageDirectory().getAbsolutePath() + "%"};

            // When excludeInternal is false, both the selection and its argument are dropped and
            // the whole collection is returned.
            cursor = context.getContentResolver().query(
                    uri,
                    projection,
                    excludeInternal ? selection : null,
                    excludeInternal ? selectionArgs : null,
                    sortOrder
            );
        } catch (Exception e) {
            LogUtil.logError("[Storage] (queryFilesFromDevice) Exception: " + e);
        }
        return cursor;
    }

    /**
     * quantity is the cursor's row count even when the size column is missing, in which case size
     * stays 0. A null cursor yields {quantity: 0, size: 0}. For example, rows of 100 and 250 bytes
     * give quantity 2 and size 350.
     */
    public static JSONObject countFilesAndSumSize(Cursor cursor) {
        long totalSize = 0;
        int varQuantity = 0;

        JSONObject result = new JSONObject();

        try {
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                varQuantity = cursor.getCount();
                if (columnIndex > -1) {
                    while (cursor.moveToNext()) {
                        totalSize += cursor.getLong(columnIndex);
                    }
                }
            }
            result.put("quantity", varQuantity);
            result.put("size", totalSize);
        } catch (JSONException e) {
            LogUtil.logError("[Storage] (countFilesAndSumSize) Exception: " + e);
        } finally {
            // The cursor is closed here in every case, so callers must not use it after passing it
            // in.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Joins one path LIKE '%.ext' term per extension with OR, for example [pdf, txt] gives _data
     * LIKE '%.pdf' OR _data LIKE '%.txt'. An empty list returns null, so the caller leaves out the
     * extra clause.
     */
    public String buildSelectionForExtension(List<String> extensions) {
        StringBuilder res = new StringBuilder();
        for (String extension : extensions) {
            if (res.length() == 0) res.append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%.").append(extension).append("'");
            else res.append(" OR ").append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%.").append(extension).append("'");
        }
        return res.length() > 0 ? res.toString() : null;
    }


    /**
     * Always succeeds with a boolean. From R on it scans the storage volumes for a removable-style
     * directory name; earlier releases read Present from StorageInfo's SD card info and default to
     * false.
     */
    public Promise isSdCardInserted() {
        Promise promise = new Promise();
        Boolean isSDCardInserted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            // A single volume is taken to mean no card, so the answer is false without scanning.
            if (storageVolumes.size() < 2) {
                promise.succeed(isSDCardInserted);
                return promise;
            }
            for (StorageVolume volume : storageVolumes) {
                File volumeDirectory = volume.getDirectory();
                // getDirectory is null for volumes that are not mounted, and those are skipped.
                if (volumeDirectory == null) continue;
                String directoryPath = volumeDirectory.toString();
                // Removable volumes are mounted under a XXXX-XXXX filesystem id
                Pattern pattern = Pattern.compile(".*[0-9A-F]{4}[-][0-9A-F]{4}.*");
                // For example /storage/1A2B-3C4D matches while /storage/emulated/0 does not;
                // lowercase hex digits would not match this pattern.
                Matcher matcher = pattern.matcher(directoryPath);
                if (matcher.matches()) {
                    isSDCardInserted = true;
                    break;
                }
            }

        } else {
            StorageInfo storageInfo = new StorageInfo(mContext);
            JSONObject sdCardInfo = storageInfo.GetSDCardInfo();
            isSDCardInserted = sdCardInfo.optBoolean("Present", false);
        }

        promise.succeed(isSDCardInserted);
        return promise;
    }

    /**
     * Launches the default gallery through a main selector intent. The promise succeeds when
     * ActivityForResult reports that the activity returned, whatever its result, and fails when
     * nothing resolves the intent or launching throws.
     */
    public Promise openDeviceGallery() {
        Promise promise = new Promise();
        try {
            Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY);
            if (ActivityForResult.isIntentWorks(mContext, intent)) {
                ActivityForResult.startActivityForResult(mContext, intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK), new ActivityForResult.ActivityResultRunnable() {
                    @Override
                    public void run(int requestCode, Intent data) {
                        promise.succeed(null);
                    }
                });
            } else {
                promise.fail(null);
            }
        } catch (Exception e) {
            LogUtil.logError("[Storage] (launchDeviceGallery) Exception: " + e);
            promise.fail(null);
        }
        return promise;
    }

    public Promise openDeviceFileManager() {
        Promise promise = new Promise();

        Intent intent;
        // On devices reporting this manufacturer, the vendor's own file app is launched with its
        // custom action. Elsewhere a generic ACTION_VIEW for any type is used. If that package is
        // missing, intent stays null and goes to isIntentWorks as is.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            PackageManager packageManager = mContext.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage("com.sec.android.app.myfiles");
            if (intent != null) {
                intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("*/*");
        }

        // Unlike openDeviceGallery, there is no try/catch here, so an exception from the launch
        // reaches the caller instead of failing the promise.
        if (ActivityForResult.isIntentWorks(mContext, intent)) {
            ActivityForResult.startActivityForResult(mContext, intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK), new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int requestCode, Intent data) {
                    promise.succeed(null);
                }
            });
        } else {
            promise.fail(null);
        }
        return promise;
    }

    public Promise openFileManagerAudio() {
        Promise promise = new Promise();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String[] mimetypes = {"audio/wav", "audio/mp3", "audio/m4a", "audio/mpeg", "audio/aac", "audio/ogg", "audio/midi"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

        if (ActivityForResult.isIntentWorks(mContext, intent)) {
            ActivityForResult.startActivityForResult(mContext, intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK), new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int requestCode, Intent data) {
                    promise.succeed(null);
                }
            });
        } else {
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Pairs each contentTypes entry with the storageTypes entry at the same index, reading missing
     * or non-numeric entries as -1. Returns false at the first requested media type whose read
     * permission and all-files access are both missing. An empty contentTypes array always passes.
     */
    private boolean hasPermissionForContentType(JSONArray storageTypes, JSONArray contentTypes) {
        boolean hasPermission = true;
        for (int i = 0; i < contentTypes.length(); ++i) {
            int contentType = contentTypes.optInt(i, -1);
            int storageType = storageTypes.optInt(i, -1);

            // The per-media permission checks apply only when both the device and the app's target
            // are API 33 or higher; a newer device running an app with a lower target falls to the
            // R branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mContext.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                if ((contentType == ContentType.Audio.ordinal() && !PermissionManager.hasReadAudiosPermission(mContext)) && !PermissionManager.hasManageExternalStoragePermission()) {
                    LogUtil.logError("[Storage] (hasPermissionForContentType) " + ContentType.values()[contentType] + " is requested but permission is not granted");
                    return false;
                } else if ((contentType == ContentType.Image.ordinal() && !PermissionManager.hasReadImagesPermission(mContext)) && !PermissionManager.hasManageExternalStoragePermission()) {
                    LogUtil.logError("[Storage] (hasPermissionForContentType) " + ContentType.values()[contentType] + " is requested but permission is not granted");
                    return false;
                } else if ((contentType == ContentType.Video.ordinal() && !PermissionManager.hasReadVideosPermission(mContext)) && !PermissionManager.hasManageExternalStoragePermission()) {
                    LogUtil.logError("[Storage] (hasPermissionForContentType) " + ContentType.values()[contentType] + " is requested but permission is not granted");
                    return false;
                } else if (contentType == ContentType.Documents.ordinal() && !PermissionManager.hasManageExternalStoragePermission()) {
                    LogUtil.logError("[Storage] (hasPermissionForContentType) " + ContentType.Documents + " is requested but permission is not granted");
                } else if (storageType == StorageType.External.ordinal()) {
                    if (!PermissionManager.hasManageExternalStoragePermission()) {
                        LogUtil.logError("[Storage] (hasPermissionForContentType) External Storage is requested but permission is not granted");
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 to 32, audio, image and video need either READ_EXTERNAL_STORAGE or
                // all-files access.
                if ((contentType == ContentType.Audio.ordinal() || contentType == ContentType.Image.ordinal() || contentType == ContentType.Video.ordinal()) && (!PermissionManager.hasReadExternalStorage(mContext) && !PermissionManager.hasManageExternalStoragePermission())) {
                    LogUtil.logError("[Storage] (hasPermissionForContentType) " + ContentType.values()[contentType] + " is requested but READ_EXTERNAL_STORAGE is not granted.");
                    return false;
                } else if (contentType == ContentType.Documents.ordinal() && !PermissionManager.hasManageExternalStoragePermission()) {
                    LogUtil.logError("[Storage] (hasPermissionForContentType) " + ContentType.Documents + " is requested but permission is not granted");
                } else if (storageType == StorageType.External.ordinal()) {
                    if (!PermissionManager.hasManageExternalStoragePermission()) {
                        LogUtil.logError("[Storage] (hasPermissionForContentType) External Storage is requested but permission is not granted");
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionManager.hasReadExternalStorage(mContext)) {
                hasPermission = false;
                break;
            }
        }
        return hasPermission;
    }

    @SuppressLint("NewApi")
    private JSONArray getAppsStatsOnNewVersion(List<ApplicationInfo> appList) {
        JSONArray appStats = new JSONArray();

        StorageStatsManager storageStatsManager = ((StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE));
        try {
            for (ApplicationInfo appInfo : appList) {
                PackageManager packageManager = mContext.getPackageManager();

                UUID tempUuid;

                tempUuid = packageManager.getApplicationInfo(appInfo.packageName, 0).storageUuid;

                StorageStats stats = storageStatsManager.queryStatsForUid(tempUuid, appInfo.uid);

                long cacheSize = stats.getCacheBytes();

                appStats.put(getPackageAndCacheSizeJsonObject(appInfo.packageName, cacheSize));
            }
        } catch (Exception e) {
            LogUtil.logError("[Storage] (getAppsStatsOnNewVersion) Exception " + e);
        }
        return appStats;
    }

    /**
     * Invokes the hidden getPackageSizeInfo for each app; results arrive on observer callbacks
     * that append to one shared array. Completion is detected by count: with three apps, the third
     * successful append calls onGetStats. An exception inside a callback calls onFailure.
     */
    private void getAppsStatsOnOldVersion(PackageManager packageManager, List<ApplicationInfo> appList, final Storage.OnGetAppsStatsListener onGetStatsListener) {
        final JSONArray allAppsStats = new JSONArray();
        try {
            for (final ApplicationInfo appInfo : appList) {
                // Hidden API before O, reached through reflection
                Method getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                // Each observer captures its own appInfo, so every entry carries the right package
                // name even when callbacks arrive out of order.
                getPackageSizeInfo.invoke(packageManager, appInfo.packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                        try {
                            long cacheSize = pStats.cacheSize;
                            allAppsStats.put(getPackageAndCacheSizeJsonObject(appInfo.packageName, cacheSize));

                            if (allAppsStats.length() == appList.size()) {
                                onGetStatsListener.onGetStats(allAppsStats);
                            }
                        } catch (Exception e) {
                            LogUtil.logError("[Storage] (onGetStatsCompleted) Exception " + e);
                            onGetStatsListener.onFailure(e);
                        }
                    }

                });
            }
        } catch (Exception e) {
            LogUtil.logError("[Storage] (getAppsStatsOnOldVersion) Exception " + e);
            onGetStatsListener.onFailure(e);
        }
    }

    /**
     * Used by both cache paths so every entry has the same {packageName, cacheSize} shape.
     */
    private JSONObject getPackageAndCacheSizeJsonObject(String packageName, long cacheSize) throws JSONException {
        JSONObject packageCacheInfo = new JSONObject();
        packageCacheInfo.put("packageName", packageName);
        packageCacheInfo.put("cacheSize", cacheSize);
        return packageCacheInfo;
    }
}
