/*
 * Collects facts about installed apps from PackageManager, UsageStatsManager and ActivityManager,
 * turns them into org.json objects, and opens system screens for a given package. The main path is
 * GetInstalledAppsInformation. It fetches the installed list (disabled apps included), a last-used
 * map and a running map once, then GetApplicationBaseJson turns each ApplicationInfo into one
 * object. GetUserInstalledAppsInformation filters that array on IsThirdParty. An app counts as
 * third-party only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set, the test that
 * isSystemApp inverts. Other helpers hash this app's own APK and poll for an activity's task. No
 * state is shared between calls, and every method is static except GetInstalledPackagesList and
 * GetUserInstalledAppsInformation, which need an instance.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationUtils
{
    public static HashMap<String, Boolean> GetRunningProccessesAboveMarshmallow()
    {
        HashMap<String, Boolean> ApplicationsRunning = new HashMap<>();
        String[] psOutput = "notSupported".split("\\n");
        if (psOutput.length > 2)
        {
            String[][] psOutputParsed = new String[2][12];
            psOutputParsed[0] = psOutput[1].split("\\s+");
            // TODO: Can we use "ps | grep pid" ?
            for (int i = 2; i < psOutput.length; ++i) {
                try {
                    psOutputParsed[1] = psOutput[i].split("\\s+");
                    // The package is the token one place to the right of the NAME header's index.
                    // With NAME at header index 8, row token 9 is read; if NAME is missing,
                    // indexOf gives -1 and token 0 is read. A row too short for that index throws,
                    // and the empty catch skips it.
                    int nameIndex = Arrays.asList(psOutputParsed[0]).indexOf("NAME");
                    String packageName = psOutputParsed[1][nameIndex + 1];
                    ApplicationsRunning.put(packageName, true);
                } catch (Exception ex) {}
            }
        }
        return ApplicationsRunning;
    }

    /**
     * Maps a pid to a uid, or -1 when nothing matches. On API 21 and below it scans
     * ActivityManager's running processes for the pid. Above 21 it takes the package named in the
     * listing's first process row and returns the uid of the installedApps entry with exactly that
     * name.
     */
    @SuppressLint("NewApi")
    public static int GetUidForPid(Context context, int pid, List<ApplicationInfo> installedApps)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
        if (Build.VERSION.SDK_INT <= 21)
        {
            for(ActivityManager.RunningAppProcessInfo appProcessInfo : appProcesses) {
                if (appProcessInfo.pid == pid)
                    return appProcessInfo.uid;
            }
            return -1;
        }

        String[] psOutput = "notSupported".split("\\n");
        if (psOutput.length > 2)
        {
            String[][] psOutputParsed = new String[2][12];
            psOutputParsed[0] = psOutput[1].split("\\s+");
            psOutputParsed[1] = psOutput[2].split("\\s+");
            // Same column rule as the running-process parser: the value is the token one place to
            // the right of the NAME header index.
            int nameIndex = Arrays.asList(psOutputParsed[0]).indexOf("NAME");
            String packageName = psOutputParsed[1][nameIndex + 1];
            for(ApplicationInfo appProcessInfo : installedApps)
            {
                // compareTo returning 0 means an exact, case-sensitive name match, and the first
                // match wins.
                if (appProcessInfo.packageName.compareTo(packageName) == 0)
                    return appProcessInfo.uid;
            }
        }
        return -1;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities whose filters include CATEGORY_DEFAULT, which are
     * the ones startActivity considers for an implicit intent.
     */
    public static boolean ActivityExists(Context context, Intent intent)
    {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }
    public static boolean ActivityExported(Context context, Intent intent)
    {
        PackageManager manager = context.getPackageManager();
        boolean isAccessible = false;
        // Only the first resolved activity's exported flag is reported; no match or any exception
        // leaves the result false.
        List<ResolveInfo> resolveInfo = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        try {
            if (resolveInfo.size() > 0) {
                ActivityInfo activityInfo = resolveInfo.get(0).activityInfo;
                isAccessible = activityInfo.exported;
            }
        } catch (Exception ex) {}
        return isAccessible;
    }

    /**
     * Broadcasts only when the device API is 29 or lower and the app targets 30 or lower;
     * otherwise it returns without sending. Any exception is logged rather than thrown.
     */
    @SuppressLint("MissingPermission")
    public static void CloseSystemDialogs(Context context)
    {
        try {
            // Sending ACTION_CLOSE_SYSTEM_DIALOGS is not allowed for apps targeting Android 12 (API level 31)
            if ((Build.VERSION.SDK_INT >= 30) || (context.getApplicationInfo().targetSdkVersion > 30)) {
                return;
            }
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception ex) {
            LogUtil.logDebugAlt("[ApplicationUtils] (CloseSystemDialogs) Exception: " + ex);
        }
    }

    /**
     * setFlags replaces all flags with NEW_TASK, then addFlags ORs in CLEAR_TOP, so reversing the
     * two calls would drop CLEAR_TOP. NEW_TASK is what lets a non-activity context start the
     * intent.
     */
    public static Intent GetActivityIntent(ComponentName component)
    {
        Intent intent = new Intent();
        intent.setComponent(component);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Returns the icon of the package's launch activity, or null when the package has no launch
     * intent or the icon lookup throws NameNotFoundException.
     */
    public static Drawable GetAppIcon(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return null;
        }
        // A bare intent that carries only the launch component, so getActivityIcon resolves that
        // exact activity.
        Intent baseIntent = new Intent();
        baseIntent.setComponent(launchIntent.getComponent());
        Drawable icon = null;
        try {
            icon = packageManager.getActivityIcon(baseIntent);
        } catch (PackageManager.NameNotFoundException ex) {}
        return icon;
    }

    public static String GetAppLaunchingActivity(Context context, String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return null;
        }
        // ComponentName.toString gives ComponentInfo{package/class}. The substring keeps what
        // follows the slash and drops the closing brace, so
        // ComponentInfo{com.example.app/com.example.app.MainActivity} yields
        // com.example.app.MainActivity.
        String activityName = launchIntent.getComponent().toString();
        activityName = activityName.substring(activityName.indexOf("/") + 1, activityName.length()-1);
        return activityName;
    }

    /**
     * Falls back to the literal (unknown) when the package is not found, whereas GetPackageLabel
     * returns null in that case.
     */
    public static String GetAppName(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) { }
        String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
        return applicationName;
    }

    public static JSONObject GetApplicationBaseJson(
            Context context,
            ApplicationInfo application,
            HashMap<String, Boolean> processesList,
            HashMap<String, Long> lastUsedApps)
    {
        JSONObject applicationDetails = new JSONObject();
        // A null application yields an empty object with no keys at all.
        if (application == null) {return applicationDetails;}
        PackageManager packageManager = context.getPackageManager();
        // stats only carries the package name, which feeds the Name key and the Running lookup.
        PackageStats stats = new PackageStats(application.packageName);
        // Fix possible encoding issue "\uFEFF"
        String UTF8_STRING_BOM = "";
        // A failure to build the BOM is logged, and the label is still built afterwards.
        try { UTF8_STRING_BOM = Definitions.GetUTF8StringBOM();}
        catch (Exception ex) {
            LogUtil.logDebugAlt("[ApplicationUtils] (GetApplicationBaseJson) Exception_1: " + ex);
        }
        // Get application info
        String applicationLabel = (String) packageManager.getApplicationLabel(application);
        int uid = application.uid;
        // Strips every BOM character from the label; a null label passes through unchanged.
        applicationLabel = applicationLabel == null ? applicationLabel : applicationLabel.replaceAll(UTF8_STRING_BOM , "");
        // All puts share one try. If getPackageInfo throws NameNotFoundException, uid, Name and
        // Label are already set but InstallTime and the later keys are missing, and that partial
        // object is still returned.
        try {
            applicationDetails.put("uid", uid);
            applicationDetails.put("Name", stats.packageName);
            applicationDetails.put("Label", applicationLabel);
            PackageInfo packageInfo = packageManager.getPackageInfo(application.packageName, 0);
            applicationDetails.put("InstallTime", packageInfo.firstInstallTime);
            applicationDetails.put("Enabled", application.enabled);
            // -1 marks a package with no usage entry.
            applicationDetails.put("LastUsed", lastUsedApps.containsKey(application.packageName) ?
                    lastUsedApps.get(application.packageName).longValue() :
                    -1);

            // Running is only ever added as true. Apps not in processesList get no Running key at
            // all, and a null map is treated as no app running.
            if (processesList != null && processesList.containsKey(stats.packageName)) {
                applicationDetails.put("Running", true);
            }
            // Third-party means neither the system flag nor the updated-system flag is set, so an
            // updated preinstalled app counts as system.
            applicationDetails.put("IsThirdParty", !(((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                    ((application.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)));
        } catch (Exception ex) {
            LogUtil.logDebugAlt("[ApplicationUtils] (GetApplicationBaseJson) Exception_2: " + ex);
        }
        return applicationDetails;
    }

    public static HashMap<String, Boolean> GetCurrentRunningApps(Context context)
    {
        HashMap<String, Boolean> processesList = new HashMap<>();
        return processesList;
    }
    /**
     * The flags go straight to PackageManager.getInstalledApplications.
     */
    public static List<ApplicationInfo> GetInstalledApps(Context context, int flags)
    {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(flags);
        return applications;
    }
    public static JSONArray GetInstalledAppsInformation(Context context)
    {
        JSONArray installedAppsInformation = new JSONArray();
        HashMap<String, Boolean> processesList = GetCurrentRunningApps(context);
        HashMap<String, Long> lastUsedApps = ApplicationUtils.GetLastUsedApplications(context);
        // MATCH_DISABLED_COMPONENTS keeps disabled apps in the list, which is why Enabled can be
        // false in the output. Both maps are fetched once before the loop rather than once per
        // app.
        List<ApplicationInfo> installedApps = ApplicationUtils.GetInstalledApps(context, PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ApplicationInfo application : installedApps) {
            installedAppsInformation.put(ApplicationUtils.GetApplicationBaseJson(context, application, processesList, lastUsedApps));
        }
        return installedAppsInformation;
    }
    public static String GetInstalledPackagesInfo(Context context)
    {
        JSONArray packagesArray = new JSONArray();
        List<ApplicationInfo> installedApps = ApplicationUtils.GetInstalledApps(context, PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ApplicationInfo application : installedApps) {
            // Only third-party apps are listed, by the same two-flag test as IsThirdParty.
            if (((application.flags & ApplicationInfo.FLAG_SYSTEM) == 0) &&
               ((application.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
                try {
                    JSONObject packageInfo = new JSONObject();
                    packageInfo.put("Path", application.sourceDir);
                    packageInfo.put("Package", application.packageName);
                    // Size is the APK file length in bytes read from sourceDir; File.length
                    // returns 0 when the file cannot be read.
                    packageInfo.put("Size", new File(application.sourceDir).length());
                    packagesArray.put(packageInfo);
                } catch (Exception ex) {
                    // A failing entry is logged and skipped while the rest are still listed; the
                    // caller receives the array serialized as a string.
                    LogUtil.logError("[ApplicationUtils] (GetInstalledPackagesInfo) Exception: " + ex);
                }
            }
        }
        return packagesArray.toString();
    }

    static public HashMap<String, Long> GetLastUsedApplications(Context context)
    {
        HashMap<String, Long> lastUsed = new HashMap<>();
        // Usage stats are read only on API 22 and up; below that, or when the service is absent,
        // the map comes back empty.
        if (Build.VERSION.SDK_INT >= 22) { // Build.VERSION_CODES.LOLLIPOP_MR1
            long timeEnd = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager != null) {
                // The range starts on a fixed calendar day. Only day, month and year are replaced,
                // so the start keeps the current time of day.
                Calendar beginCal = Calendar.getInstance();
                beginCal.set(Calendar.DAY_OF_MONTH, 1);
                beginCal.set(Calendar.MONTH, Calendar.JANUARY);
                beginCal.set(Calendar.YEAR, 2017);
                long timeBegin = beginCal.getTimeInMillis();
                List<UsageStats> usageStats = usageStatsManager.queryUsageStats(
                        UsageStatsManager.INTERVAL_YEARLY, timeBegin, timeEnd);
                if (usageStats == null || usageStats.isEmpty()) { return lastUsed; }
                for (UsageStats us : usageStats) {
                    long lastTimeUsed = us.getLastTimeUsed();
                    String packageName = us.getPackageName();
                    // A package found in several yearly buckets keeps the value from the last
                    // bucket in list order, which need not be its latest use.
                    lastUsed.put(packageName, lastTimeUsed);
                }
            }
        }
        return lastUsed;
    }

    /**
     * Returns null for an unknown package; for a found package, BOM characters are stripped from
     * the label.
     */
    public static String GetPackageLabel(Context context, String package_name)
    {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(package_name, 0);
        } catch (PackageManager.NameNotFoundException ex) {}
        String applicationName = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : null);
        applicationName = (applicationName != null) ? applicationName.replaceAll(Definitions.UTF8_STRING_BOM , ""): applicationName;
        return applicationName;
    }

    /**
     * Returns the hex MD5 digest of this app's own APK file, or an empty string when no launcher
     * activity of this package is found or any step throws.
     */
    public static String GetPackageMD5(Context context)
    {
        String returnMd5 = "";
        InputStream fileInputStream = null;
        try {
            Intent startupIntent = new Intent(Intent.ACTION_MAIN, null);
            List<ResolveInfo> startupPackages = context.getPackageManager().queryIntentActivities(startupIntent, 0);
            startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only this query, run after CATEGORY_LAUNCHER is added, drives the loop, so the
            // package must declare a launcher activity to be hashed.
            List<ResolveInfo> allActivities = context.getPackageManager().queryIntentActivities(startupIntent, 0);
            for (ResolveInfo ri : allActivities) {
                String currPackageName = context.getPackageName();
                // Package names are compared ignoring case. Each matching launcher activity
                // appends another full digest, so an app with two launcher activities gets 64 hex
                // characters.
                if (ri.activityInfo.packageName.compareToIgnoreCase(currPackageName) == 0) {
                    fileInputStream = new FileInputStream(ri.activityInfo.applicationInfo.publicSourceDir);
                    byte[] byteArray = new byte[1024];
                    MessageDigest complete = MessageDigest.getInstance("MD5");
                    int bytesRead = 0;
                    // Read file data and update in message digest
                    while ((bytesRead = fileInputStream.read(byteArray)) > 0) {
                        complete.update(byteArray, 0, bytesRead);
                    }
                    fileInputStream.close();
                    // Nulling the stream after closing keeps the finally block from closing it a
                    // second time; if an exception hits mid-read, finally closes it instead.
                    fileInputStream = null; // Mark as closed
                    // Get the hash's bytes
                    byte[] bytes = complete.digest();
                    // Convert it to hexadecimal format
                    for (int i = 0; i < bytes.length; i++) {
                        // Adding 0x100 forces three hex digits, and substring(1) drops the leading
                        // 1 to leave two zero-padded digits: byte 0x0a gives 266, hex 10a, kept as
                        // 0a.
                        returnMd5 += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logDebugAlt("[ApplicationUtils] (GetPackageMD5) Exception: " + ex);
        }
        finally {
            if (fileInputStream != null)
            {
                // Finally block is always executed
                try {
                    fileInputStream.close();
                }
                catch (Exception ex) {
                    LogUtil.logDebugAlt("[ApplicationUtils] (GetPackageMD5) failed to close stream " + ex);
                }
            }
        }
        return returnMd5;
    }

    /**
     * Compares each running task's base (root) activity class name, ignoring case, with the fully
     * qualified name given. An activity that sits above the root of its task is not detected.
     */
    public static boolean IsActivityDisplayed(Context context, String activity)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : taskList) {
            if (task.baseActivity.getClassName().compareToIgnoreCase(activity) == 0)
                return true;
        }
        return false;
    }

    /**
     * Same base-activity test as IsActivityDisplayed, but the name comes from the Class object.
     */
    public static boolean IsActivityRunning(Context context, Class<?> activity)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : taskList) {
            if (activity.getName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Opens the system app-details settings page for the package through a package: URI. It
     * returns false only for a null package; startActivity sits outside the try, so a failure to
     * start is thrown to the caller.
     */
    @SuppressLint("NewApi")
    public static boolean StartAppDetailsScreen(Context context, String packageName)
    {
        boolean launched = false;
        Intent intent = null;
        if (packageName != null)
        {
            try {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + packageName));
            } catch (Exception ex) {/* Do not launch activity */ }
        }
        if (intent != null)
        {
            context.startActivity(intent);
            launched = true;
        }

        return launched;
    }
    /**
     * Starts the system uninstall prompt for the package. startActivity is inside the try, so a
     * failure to start returns false instead of throwing, unlike StartAppDetailsScreen.
     */
    @SuppressLint("NewApi")
    public static boolean StartAppUninstallationScreen(Context context, String packageName)
    {
        boolean launched = false;
        Intent intent = null;
        if (packageName != null)
        {
            try {
                intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
                launched = true;
            } catch (Exception ex) {/* Do not launch activity */ }
        }

        return launched;
    }

    /**
     * Polls IsActivityDisplayed in a tight loop with no sleep, blocking the calling thread until
     * the activity's task is found or timeout milliseconds pass. A timeout of 0 or less returns
     * false without checking.
     */
    public static boolean WaitForActivity(Context context, String activity, int timeout)
    {
        long startTime = System.currentTimeMillis();
        boolean setupFound = false;
        while ((System.currentTimeMillis() - startTime < timeout) && !setupFound) {
            setupFound = ApplicationUtils.IsActivityDisplayed(context, activity);
        }

        return setupFound;
    }

    /**
     * True when either the system flag or the updated-system flag is set, the inverse of the
     * IsThirdParty test; an unknown package is logged and reported as not system.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        boolean isSystem = false;
        PackageManager pm = context.getPackageManager();
        int sysFlag = (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            isSystem = (appInfo.flags & sysFlag) != 0;
        } catch (PackageManager.NameNotFoundException nme) {
            LogUtil.logError("[ApplicationUtils] (isSystemApp) NameNotFoundException: " + nme);
        }
        return isSystem;
    }

    /**
     * Retrieves the list of installed packages.
     * <p>
     * Output JSON format:
     * [
     *     {
     *         label           : (String),
     *         Enabled         : (boolean),
     *         isThirdParty    : (boolean),
     *         isCurrentApp    : (boolean, present only for the current app),
     *         packageName     : (String),
     *         versionCode     : (int),
     *         versionName     : (String)
     *     },
     *     ...
     * ]
     */
    public JSONArray GetInstalledPackagesList(Context context) {

        JSONArray packageList = new JSONArray();

        // Disabled apps are included, and a null entry is skipped by the check below.
        List<ApplicationInfo> installedApps = GetInstalledApps(context, PackageManager.MATCH_DISABLED_COMPONENTS);
        PackageManager pm = context.getPackageManager();
        String currentPackageName = context.getPackageName();

        // Iterate through the installed applications
        for (ApplicationInfo app : installedApps) {
            // Process the package name and label
            if (app != null) {
                try {
                    boolean isThirdParty = !(((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                            ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
                    // If getPackageInfo throws, this app's whole entry is dropped by the catch
                    // below.
                    PackageInfo packageInfo = pm.getPackageInfo(app.packageName, 0);
                    JSONObject info = new JSONObject();
                    // Each backslash is doubled before storing, so a label a\b is stored as a\\b.
                    info.put("packageName", app.packageName.replace("\\", "\\\\"));
                    info.put("label", pm.getApplicationLabel(app).toString().replace("\\", "\\\\"));
                    info.put("Enabled", app.enabled);
                    info.put("isThirdParty", isThirdParty);
                    // org.json's put with a null value removes the key, which is how every app
                    // except the current one omits isCurrentApp.
                    info.put("isCurrentApp", currentPackageName.equals(app.packageName) ? true : null);
                    info.put("versionCode", packageInfo != null ? packageInfo.versionCode : -1);
                    info.put("versionName", packageInfo != null ? packageInfo.versionName : "");
                    packageList.put(info);
                } catch (Exception ex) {
                    LogUtil.logDebugAlt("[ApplicationUtils] (GetInstalledPackagesList) Exception: " + ex);
                }
            }
        }

        return packageList;
    }

    /**
     * Keeps only objects whose IsThirdParty is true. An object missing that key, as when
     * GetApplicationBaseJson stopped early or got a null app, makes getBoolean throw, and that
     * object is logged and skipped.
     */
    public JSONArray GetUserInstalledAppsInformation(Context context) {
        JSONArray apps = GetInstalledAppsInformation(context);
        JSONArray userInstalledApps = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = null;
            try {
                app = apps.getJSONObject(i);
                boolean isUserInstalled = app.getBoolean("IsThirdParty");
                if (isUserInstalled) {
                    userInstalledApps.put(app);
                }
            } catch (JSONException ex) {
                LogUtil.logError("[ApplicationUtils] (GetUserInstalledAppsInformation) Exception: " + ex);
            }
        }
        return userInstalledApps;
    }
}
