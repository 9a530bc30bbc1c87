/*
 * Keeps an index of locally stored app packages under the app's files folder, answers package and
 * device queries, and updates packages in place, each result handed back through a Promise.
 * internalServiceInitialize must run first: it sets APPLICATIONS_FOLDER_DIRECTORY and fills the
 * packages map that every package lookup reads. The map is built by walking the folder for
 * package.json files, and readPackageInfo turns each one and its sibling descriptor file into a
 * PackageInfo. applyChanges deletes listed files, downloads a zip, extracts it over the package
 * folder, rewrites the descriptor and then rereads the package so the map matches the disk. The
 * remaining methods query the platform package, activity, account, device policy and keyguard
 * services.
 */
package com.dortatix.framework.services.packagemanager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Service, which supplies mContext and the maps filled by setServiceMethodsMap; the
 * packages map and applications folder path are the only state shared between calls.
 */
public class PackageManager extends Service {

    /**
     * Name of the per-package descriptor file, kept in each package's base folder next to
     * package.json; read by readPackageInfo and overwritten by updatePackageDescriptor.
     */
    public static final String MCE_PACKAGE_DESC_FILENAME = "mcepackagedesc";
    /**
     * Chunk size, in bytes, for copying a download's body to disk.
     */
    public final int BUFFER_SIZE = 4096;

    /**
     * Root of all packages; null until internalServiceInitialize runs. Also the folder downloads
     * are saved into and the folder an update zip must lie in before extractFolder opens it.
     */
    public String APPLICATIONS_FOLDER_DIRECTORY;

    /**
     * Keyed by the "name" read from each package.json; a later package with the same name replaces
     * the earlier one. Lookups by an unknown name make the package methods fail with null.
     */
    public HashMap<String, PackageInfo> packages;

    public final String SERVICE_TAG = PackageManager.class.getSimpleName();

    @Override
    public Promise internalServiceInitialize() {
        packages = new HashMap<String, PackageInfo>();
        Promise promise = new Promise();
        APPLICATIONS_FOLDER_DIRECTORY = mContext.getFilesDir().getAbsolutePath() + "/applications";
        scanPackages(APPLICATIONS_FOLDER_DIRECTORY, packages);
        promise.succeed(null);
        return promise;
    }

    @Override
    public void setServiceName() {
        // Name under which this service is registered.
        mServiceName = "packageManager";
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.CHECK_FOR_UPDATES, IPC.protocol.MethodNames.checkServerUpdates);

        mServiceMethodsMap.put(IPC.protocol.request.LIST_APPS, IPC.protocol.MethodNames.getInstalledApplications);
        mServiceMethodsMap.put(IPC.protocol.request.INSTALL_APP, IPC.protocol.MethodNames.installApp);
        mServiceMethodsMap.put(IPC.protocol.request.GET_PACKAGE_INFO, IPC.protocol.MethodNames.getPackageInfo);
        mServiceMethodsMap.put(IPC.protocol.request.APPLY_CHANGES, IPC.protocol.MethodNames.applyChanges);
        mServiceMethodsMap.put(IPC.protocol.request.GET_DESCRIPTOR, IPC.protocol.MethodNames.getDescriptor);

        mServiceMethodsMap.put(IPC.protocol.request.IS_ADMIN_ENABLED, IPC.protocol.MethodNames.isAdminEnabled);
        mServiceMethodsMap.put(IPC.protocol.request.IS_DEVICE_SECURED, IPC.protocol.MethodNames.isDeviceSecured);
        mServiceMethodsMap.put(IPC.protocol.request.DELETE_APP, IPC.protocol.MethodNames.deleteApp);
        mServiceMethodsMap.put(IPC.protocol.request.GET_PACKAGE_NAME, IPC.protocol.MethodNames.getPackageName);
        mServiceMethodsMap.put(IPC.protocol.request.IS_SYSTEM_APP, IPC.protocol.MethodNames.isSystemApp);
        mServiceMethodsMap.put(IPC.protocol.request.FORCE_CLOSE_APP, IPC.protocol.MethodNames.forceCloseApp);
        mServiceMethodsMap.put(IPC.protocol.request.GET_RUNNING_SERVICES, IPC.protocol.MethodNames.getRunningServices);
        mServiceMethodsMap.put(IPC.protocol.request.GET_APP_ICON, IPC.protocol.MethodNames.getAppIcon);
        mServiceMethodsMap.put(IPC.protocol.request.GET_ACCOUNT_BY_PACKAGE_NAME, IPC.protocol.MethodNames.getAccountByPackageName);


        // An empty array marks a method that takes no arguments.
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.checkServerUpdates, new String[]{});

        mNativeMethodParamNames.put(IPC.protocol.MethodNames.installApp, new String[]{
                IPC.protocol.ParameterNames.appName,
                IPC.protocol.ParameterNames.appPath
        });

        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getInstalledApplications, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getApplicationPath, new String[]{
                IPC.protocol.ParameterNames.applicationName
        });
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getPackageInfo, new String[]{
                IPC.protocol.ParameterNames.packageName
        });
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.applyChanges, new String[]{
                IPC.protocol.ParameterNames.packageName,
                IPC.protocol.ParameterNames.updatePath,
                IPC.protocol.ParameterNames.deleteList,
                IPC.protocol.ParameterNames.packageDescriptor
        });
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getDescriptor, new String[]{
                IPC.protocol.ParameterNames.packageName
        });

        mNativeMethodParamNames.put(IPC.protocol.MethodNames.isAdminEnabled, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.isDeviceSecured, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.deleteApp, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getPackageName, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.isSystemApp, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.forceCloseApp, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getRunningServices, new String[]{});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getAppIcon, new String[]{IPC.protocol.ParameterNames.packageName});
        mNativeMethodParamNames.put(IPC.protocol.MethodNames.getAccountByPackageName, new String[]{IPC.protocol.ParameterNames.packageNames});

        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.checkServerUpdates, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.installApp, new Class[]{String.class, String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getInstalledApplications, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getApplicationPath, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getPackageInfo, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.applyChanges, new Class[]{String.class, String.class, JSONArray.class, JSONObject.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getDescriptor, new Class[]{String.class});

        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isAdminEnabled, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isDeviceSecured, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.deleteApp, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getPackageName, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.isSystemApp, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.forceCloseApp, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getRunningServices, new Class[]{});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getAppIcon, new Class[]{String.class});
        mNativeMethodParamTypes.put(IPC.protocol.MethodNames.getAccountByPackageName, new Class[]{JSONArray.class});
    }

    /**
     * Serialises every PackageInfo through toJSON under "installedApps", in the map's iteration
     * order; an empty map gives an empty array, not a failure.
     */
    public Promise getInstalledApplications() {
        Promise promise = new Promise();
        JSONArray packageList = new JSONArray();

        for (PackageInfo entry : this.packages.values()) {
            packageList.put(entry.toJSON());
        }

        JSONObject res = new JSONObject();
        try {
            res.put("installedApps", packageList);
        } catch (JSONException ex) {
            LogUtil.logDebugAlt("Exception (getInstalledApplications): " + ex, SERVICE_TAG);
        }
        promise.succeed(res);
        return promise;
    }

    /**
     * Resolves to the absolute entry file path stored at scan time; an unknown package fails with
     * null.
     */
    public Promise getApplicationEntryPath(String packageName) {
        Promise promise = new Promise();
        PackageInfo packageInfo = this.packages.get(packageName);

        if (packageInfo == null) {
            promise.fail(null);
            return promise;
        }

        promise.succeed(packageInfo.entryPath);
        return promise;
    }

    /**
     * An empty or "/" resourcePath maps to the package's entry file; anything else is appended to
     * basePath, e.g. basePath ".../applications/foo/" and "img/a.png" give
     * ".../applications/foo/img/a.png".
     */
    public Promise getApplicationResourcePath(String packageName, String resourcePath) {
        Promise promise = new Promise();
        String fullPath = "";
        PackageInfo packageInfo = this.packages.get(packageName);

        if (packageInfo == null) {
            promise.fail(null);
            return promise;
        }

        if (resourcePath.equalsIgnoreCase("/") || resourcePath.isEmpty()) {
            fullPath = packageInfo.entryPath;
        } else {
            fullPath = new StringBuilder()
                    .append(packageInfo.basePath)
                    .append(resourcePath)
                    .toString();
        }

        // Succeeds only when the resolved file exists on disk, with its absolute path; a missing
        // file fails with null.
        File resourceFile = new File(fullPath);

        if (!resourceFile.exists()) {
            promise.fail(null);
        } else {
            promise.succeed(resourceFile.getAbsolutePath());
        }

        return promise;
    }

    /**
     * Only the entry field of the package is returned, wrapped as {"packageInfo":{"entry":...}}.
     */
    public Promise getPackageInfo(String packageName) {
        Promise promise = new Promise();
        PackageInfo packageInfo = this.packages.get(packageName);

        if (packageInfo == null) {
            promise.fail(null);
            return promise;
        }

        JSONObject res = new JSONObject();
        JSONObject entryObj = new JSONObject();
        try {
            entryObj.put("entry", packageInfo.entry);
            res.put("packageInfo", entryObj);
        } catch (JSONException ex) {
            LogUtil.logDebugAlt("Exception (getPackageInfo): " + ex, SERVICE_TAG);
        }

        promise.succeed(res);
        return promise;
    }

    /**
     * Fails with "notSupported" whatever the arguments.
     */
    public Promise installApp(String packageName, String path) {
        return Promise.failed("notSupported");
    }

    /**
     * The three parts run in a fixed order: listed files are deleted first, then the zip is
     * downloaded and extracted over the package folder, then the descriptor is written. Because
     * downloadFile and extractFolder wait for their worker threads, most of this work is done
     * before the combined promise is built.
     */
    public Promise applyChanges(final String packageName, String newPackagePath, JSONArray deleteList, final JSONObject packageDescriptor) {
        final Promise promise = new Promise();

        try {
            // nothing below declares IOException; this keeps its handler legal for the compiler
            if (false) {
                throw (IOException) null;
            }

            // A JSONException stops copying at the bad index; entries copied before it are still
            // deleted and the update goes on.
            List<String> deleteListArr = new ArrayList<String>();

            try {
                for (int i = 0; i < deleteList.length(); i++) {
                    deleteListArr.add(deleteList.getString(i));
                }
            } catch (JSONException ex) {
                LogUtil.logError("Exception_1 (applyChanges): " + ex, SERVICE_TAG);
            }

            // Deletion happens before extraction, so a file that is both listed and inside the zip
            // ends up present with the zip's content.
            Promise deleteResults = deletePackageFiles(packageName, deleteListArr);

            final Promise unzipPromise = new Promise();

            // Out-parameter: downloadFile appends the save path here, and both success callbacks
            // below read it to find the zip.
            final StringBuilder outputFile = new StringBuilder();
            // Blocks this thread until the download thread finishes, since downloadFile waits on
            // its future.
            Promise downloadPromise = downloadFile(newPackagePath, APPLICATIONS_FOLDER_DIRECTORY, outputFile);

            downloadPromise.onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object arg) {
                    String zipPath = outputFile.toString();
                    // The package is looked up only after the download; an unknown name fails the
                    // unzip step even though the zip is already saved.
                    PackageInfo packageInfo = packages.get(packageName);

                    if (packageInfo == null) {
                        unzipPromise.fail(null);
                        return;
                    }

                    // Extracting into the existing base folder overwrites files with the same
                    // relative path and leaves others untouched.
                    String extractPath = packageInfo.basePath;

                    Promise extractPromise = extractFolder(zipPath, extractPath);
                    extractPromise.onSuccess(new Promise.Callback() {
                        @Override
                        public void onTrigger(Object arg) {
                            // The zip is removed once extracted; if removal fails, unzipPromise
                            // carries false and the overall result becomes false even though the
                            // files were written.
                            File zipFile = new File(outputFile.toString());

                            boolean succeeded = true;
                            if (zipFile.exists()) {
                                succeeded = zipFile.delete();
                            }

                            unzipPromise.succeed(succeeded);
                        }
                    });
                    extractPromise.onFailure(new Promise.Callback() {
                        @Override
                        public void onTrigger(Object arg) {
                            unzipPromise.fail(null);
                        }
                    });
                }
            });
            downloadPromise.onFailure(new Promise.Callback() {
                @Override
                public void onTrigger(Object arg) {
                    unzipPromise.fail(null);
                    return;
                }
            });

            // The descriptor is written whether or not the download worked, because this call does
            // not wait on unzipPromise.
            Promise updateDescriptorPromise = updatePackageDescriptor(packageName, packageDescriptor.toString());

            // The order of the arguments fixes the positions read below: 0 is unzip, 1 is delete,
            // 2 is descriptor.
            Promise updatePromise = Promise.all(unzipPromise, deleteResults, updateDescriptorPromise);
            updatePromise.onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object arg) {
                    JSONObject res = new JSONObject();
                    // The combined value is read as an array of each part's value in argument
                    // order, every one expected to be a Boolean.
                    Object[] values = (Object[]) arg;
                    Boolean[] results = new Boolean[values.length];

                    for (int i = 0; i < values.length; i++) {
                        results[i] = (Boolean) values[i];
                    }

                    try {
                        // Rereads package.json and the descriptor from disk so the map reflects
                        // the new version, name and descriptor before the result is reported.
                        refreshPackageInfo(packageName);
                        // For example unzip true, delete true and descriptor true give true; a zip
                        // that could not be removed gives false.
                        res.put("result", (results[0] && results[1] && results[2])); // Unzip, delete and descriptor results
                    } catch (JSONException ex) {
                        LogUtil.logError("Exception_2 (applyChanges): " + ex, SERVICE_TAG);
                    }
                    promise.succeed(res);
                }
            });
            // A failing part (download, extraction, unknown package or descriptor write) fails the
            // whole update with null.
            updatePromise.onFailure(new Promise.Callback() {
                @Override
                public void onTrigger(Object arg) {
                    promise.fail(null);
                }
            });
        } catch (IOException ex) {
            LogUtil.logError("Exception_3 (applyChanges): " + ex, SERVICE_TAG);
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Returns the descriptor held in memory from the last scan or refresh, not a fresh read of the
     * file.
     */
    public Promise getDescriptor(String packageName) {
        Promise promise = new Promise();
        PackageInfo packageInfo = this.packages.get(packageName);

        if (packageInfo == null) {
            promise.fail(null);
            return promise;
        }

        JSONObject res = new JSONObject();
        try {
            res.put("descriptor", packageInfo.pkgDescriptor);
        } catch (JSONException ex) {
            LogUtil.logDebugAlt("Exception (getDescriptor): " + ex, SERVICE_TAG);
        }
        promise.succeed(res);
        return promise;
    }

    /**
     * path must end with a separator because file names are appended to it directly. Reads "main",
     * "name" and "version" from package.json, then parses the descriptor as UTF-8 JSON. On any IO
     * or JSON error it logs and returns the partly filled object; it never returns null.
     */
    public PackageInfo readPackageInfo(String path) {
        PackageInfo packageInfo = new PackageInfo();

        File pkgPath = new File(path + "package.json");
        File pkgDescriptorPath = new File(path + MCE_PACKAGE_DESC_FILENAME);

        // Buffers are sized from the file lengths up front; a missing file has length 0 and the
        // open below then throws.
        byte[] pkgBuffer = new byte[(int) pkgPath.length()];
        byte[] descBuffer = new byte[(int) pkgDescriptorPath.length()];

        FileInputStream pkgReader = null;
        FileInputStream descriptorReader = null;

        try {
            pkgReader = new FileInputStream(pkgPath);
            pkgReader.read(pkgBuffer);
            pkgReader.close();

            // package.json is decoded with the platform default charset, unlike the descriptor,
            // which is decoded as UTF-8.
            String content = new String(pkgBuffer, Charset.defaultCharset());
            JSONObject json = new JSONObject(content);

            packageInfo.entry = json.getString("main");
            packageInfo.name = json.getString("name");
            packageInfo.version = json.getString("version");

            // The descriptor is read only after package.json parsed with all three keys, so a
            // package.json without one of them leaves pkgDescriptor null.
            descriptorReader = new FileInputStream(pkgDescriptorPath);
            descriptorReader.read(descBuffer);
            descriptorReader.close();

            packageInfo.pkgDescriptor = new JSONObject(new String(descBuffer, StandardCharsets.UTF_8));
        } catch (IOException | JSONException ex) {
            LogUtil.logDebugAlt("(readPackageInfo) Exception: " + ex, SERVICE_TAG);
        } finally {
            // Closes whichever stream was left open when an exception struck between its open and
            // its close.
            if (descriptorReader != null) {
                try {
                    descriptorReader.close();
                } catch (Exception e) {
                    LogUtil.logDebugAlt("(readPackageInfo) failed to close descriptorStream: " + e, SERVICE_TAG);
                }
            }

            if (pkgReader != null) {
                try {
                    pkgReader.close();
                } catch (Exception e) {
                    LogUtil.logDebugAlt("(readPackageInfo) failed to close pkgStream: " + e, SERVICE_TAG);
                }
            }
        }

        // Paths come from the file's location even when reading failed; for
        // ".../applications/foo/" with main "index.html", basePath is ".../applications/foo/" and
        // entryPath ".../applications/foo/index.html".
        packageInfo.basePath = pkgPath.getParent() + File.separator;
        packageInfo.entryPath = pkgPath.getParent() + File.separator + packageInfo.entry;

        return packageInfo;
    }

    /**
     * Rereads the package from its stored basePath and keeps it under the given name, even if the
     * re-read package.json now declares a different name.
     */
    public void refreshPackageInfo(String packageName) {
        PackageInfo pkgInfo = this.packages.get(packageName);

        if (pkgInfo == null)
            return;

        String packagePath = pkgInfo.basePath;
        PackageInfo newPkgInfo = readPackageInfo(packagePath);

        if (newPkgInfo == null)
            return;

        this.packages.put(packageName, newPkgInfo);
    }

    /**
     * Walks the tree depth first, adding to the given map. Any file whose name ends in
     * "package.json" makes its folder a package; folders are searched further, including folders
     * inside a package. A path that is missing or not a folder gives a null listing and adds
     * nothing.
     */
    public void scanPackages(String path, HashMap<String, PackageInfo> packages) {
        File appsPath = new File(path);
        File[] files = appsPath.listFiles();

        if (files == null)
            return;

        for (File f : files) {
            if (f.getName().endsWith("package.json")) {
                PackageInfo pkg = readPackageInfo(f.getParent() + File.separator);
                packages.put(pkg.name, pkg);
            } else if (f.isDirectory())
                scanPackages(f.getPath(), packages);
        }
    }

    /**
     * Runs the request on a fresh single-thread executor but blocks on its result, so the promise
     * is settled before this returns. It succeeds with true only when the server replied OK and no
     * exception occurred; otherwise it fails with null.
     */
    public Promise downloadFile(final String fileURL, final String saveDir, final StringBuilder outputFile) {
        final Promise promise = new Promise();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Boolean> future = executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                HttpURLConnection httpConn = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                boolean downloaded = false;

                try {
                    URL url = new URL(fileURL);
                    httpConn = (HttpURLConnection) url.openConnection();
                    int responseCode = httpConn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String fileName = "";
                        String disposition = httpConn.getHeaderField("Content-Disposition");
                        String contentType = httpConn.getContentType();
                        int contentLength = httpConn.getContentLength();

                        // A ".." anywhere in the header aborts the download before any name is
                        // taken from it.
                        if (disposition != null && disposition.contains("..")) {
                            throw new Exception("Illegal filename");
                        }
                        if (disposition != null) {
                            // extracts file name from header field
                            int index = disposition.indexOf("filename=");
                            // The name is taken from 10 characters past the start of "filename="
                            // up to the last character, which drops a surrounding pair of quotes:
                            // attachment; filename="app.zip" gives app.zip.
                            if (index > 0) {
                                fileName = disposition.substring(index + 10,
                                        disposition.length() - 1);
                            }
                        } else {
                            // extracts file name from URL
                            fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1);
                        }

                        inputStream = httpConn.getInputStream();
                        String saveFilePath = saveDir + File.separator + fileName;

                        // The path is published before it is checked and written, so the caller
                        // sees it even if a later step fails.
                        outputFile.append(saveFilePath);

                        File outputNewFile = null;
                        try {
                            // An IOException from the helper is rethrown and lands in the outer
                            // catch, so the download counts as failed.
                            outputNewFile = new File(FileUtils.validateFilenameInDir(saveFilePath, saveDir));
                        } catch (IOException ex) {
                            LogUtil.logDebugAlt("(downloadFile) Exception, file not in dir: " + ex, SERVICE_TAG);
                            throw new Exception(ex.getMessage());
                        }
                        // When the path names a folder, nothing is written.
                        if (!outputNewFile.isDirectory()) {
                            outputStream = new FileOutputStream(FileUtils.validateFilenameInDir(saveFilePath, saveDir));

                            int bytesRead = -1;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            // Copies the body in chunks of BUFFER_SIZE until read returns -1 at
                            // end of stream.
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }

                            outputStream.close();
                        }
                        inputStream.close();

                        LogUtil.logDebugAlt("File downloaded");
                        downloaded = true;
                    } else {
                        LogUtil.logDebugAlt("No file to download. Server replied HTTP code: " + responseCode);
                    }

                    httpConn.disconnect();
                } catch (Exception ex) {
                    LogUtil.logError("(downloadFile) Exception: " + ex, SERVICE_TAG);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            LogUtil.logError("(downloadFile) failed to close outputStream: " + e, SERVICE_TAG);
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            LogUtil.logError("(downloadFile) failed to close inputStream: " + e, SERVICE_TAG);
                        }
                    }
                }
                return downloaded;
            }
        });

        try {
            // A network error or a reply other than OK fails the download.
            if (!future.get()) throw new Exception("download failed");
            promise.succeed(true);
        } catch (Exception e) {
            promise.fail(null);
        }
        // Each call creates and shuts down its own executor, since it has already waited for the
        // result.
        executorService.shutdown();

        return promise;
    }

    /**
     * An empty path succeeds with true and extracts nothing. Otherwise the zip must pass the
     * helper check against the applications folder, and the extraction runs on a worker thread
     * that this call waits for. Success carries the zip path.
     */
    public Promise extractFolder(final String zipFile, final String destinationPath) {
        final Promise promise = new Promise();

        if (zipFile.isEmpty()) {
            promise.succeed(true);
            return promise;
        }

        try {
            // the update zip is downloaded into the applications folder, next to the packages
            FileUtils.validateFilenameInDir(zipFile, APPLICATIONS_FOLDER_DIRECTORY);
        } catch (IOException ex) {
            LogUtil.logDebugAlt("[PackageManager] (extractFolder) Exception: " + ex);
            promise.fail(null);
            return promise;
        }

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<String> future = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                int size;
                byte[] buffer = new byte[2048];

                BufferedOutputStream bufferedOutputStream = null;
                BufferedInputStream inputStream = null;
                FileOutputStream outputStream = null;

                // validate that there is no path traversal in zipFile name
                if (zipFile.contains("..")) {
                    throw new Exception("Illegal argument");
                }

                File file = new File(zipFile);
                // Failures up to here, such as a ".." in the path or an unreadable zip, escape
                // call and fail the promise through future.get.
                ZipFile zipFileHandle = new ZipFile(file);
                File destination = new File(destinationPath);
                // Creates the destination and any missing parent folders.
                destination.mkdirs();

                // get a list of files from zipFileHandle
                Enumeration<? extends ZipEntry> entries = zipFileHandle.entries();

                try {
                    // do the extraction of a zipFileHandle
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        String currentFileName = entry.getName();

                        File destFile = null;
                        // Each entry's target is passed through the helper against
                        // destinationPath; a rejection is thrown into the loop's catch, which
                        // stops the remaining entries.
                        try {
                            destFile = new File(FileUtils.validateFilenameInDir(
                                    destinationPath + File.separator + currentFileName,
                                    destinationPath));
                        } catch (IOException ex) {
                            LogUtil.logDebugAlt("(extractFolder) Exception, file not in dir: " + ex, SERVICE_TAG);
                            throw new Exception(ex.getMessage());
                        }

                        // Parent folders are made for every entry, so files whose folders have no
                        // entries of their own can still be written.
                        File destinationParent = destFile.getParentFile();
                        if (destinationParent != null) {
                            destinationParent.mkdirs();
                        }

                        // Folder entries write nothing themselves, so an empty folder in the zip
                        // is not created.
                        if (!entry.isDirectory()) {
                            inputStream = new BufferedInputStream(zipFileHandle.getInputStream(entry));
                            // write the current file to disk
                            outputStream = new FileOutputStream(destFile);
                            bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);
                            while ((size = inputStream.read(buffer, 0, 2048)) != -1) {
                                bufferedOutputStream.write(buffer, 0, size);
                            }

                            // the buffer is flushed before the file stream under it closes
                            bufferedOutputStream.flush();
                            outputStream.close();
                            // Nulling each stream after closing it keeps the finally block from
                            // closing it again.
                            outputStream = null;
                            bufferedOutputStream.close();
                            bufferedOutputStream = null;
                            inputStream.close();
                            inputStream = null;
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.logDebugAlt("(extractFolder) Exception: " + ex, SERVICE_TAG);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            LogUtil.logDebugAlt("(extractFolder) failed to close fileOutputStream: " + e, SERVICE_TAG);
                        }
                    }
                    if (bufferedOutputStream != null) {
                        try {
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                        } catch (Exception e) {
                            LogUtil.logDebugAlt("(extractFolder) failed to close bufferedOutputStream: " + e, SERVICE_TAG);
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            LogUtil.logDebugAlt("(extractFolder) failed to close BufferedInputStream: " + e, SERVICE_TAG);
                        }
                    }
                    try {
                        // Reached on every path once the zip was opened, so the handle is released
                        // after partial extractions too.
                        zipFileHandle.close();
                    } catch (Exception e) {
                        LogUtil.logDebugAlt("(extractFolder) failed to close zip: " + e, SERVICE_TAG);
                    }
                }
                return zipFile;
            }
        });

        try {
            // An exception thrown by call arrives here wrapped by future.get and fails the promise
            // with null.
            promise.succeed(future.get());
        } catch (Exception e) {
            promise.fail(null);
        }
        executorService.shutdown();

        return promise;
    }

    /**
     * Deletes each listed path relative to the package's basePath and succeeds with true once the
     * package is known; whether each file was really removed does not change the result.
     */
    public Promise deletePackageFiles(String packageName, List<String> deleteList) {
        Promise promise = new Promise();

        // An empty list succeeds before the package lookup, so even an unknown package name passes
        // here.
        if (deleteList.size() == 0) {
            promise.succeed(true);
            return promise;
        }

        PackageInfo packageInfo = this.packages.get(packageName);

        if (packageInfo == null) {
            promise.fail(null);
            return promise;
        }

        for (String fileRelativePath : deleteList) {
            StringBuilder deletePath = new StringBuilder();
            deletePath.append(packageInfo.basePath);

            deletePath.append(File.separator).append(fileRelativePath);
            File fileToDelete;
            try {
                // A path the helper rejects is logged and skipped; the other entries are still
                // processed.
                fileToDelete = new File(FileUtils.validateFilenameInDir(deletePath.toString(), packageInfo.basePath));
            } catch (IOException ex) {
                LogUtil.logError("(deletePackageFiles) Exception, file not in dir: " + ex, SERVICE_TAG);
                continue;
            }
            fileToDelete.delete();
        }
        promise.succeed(true);
        return promise;
    }

    /**
     * Returns null when the package cannot be looked up or any field fails, so callers must skip
     * null results.
     */
    private JSONObject createAppInfoObject(String packageName) {
        JSONObject res = new JSONObject();

        try {
            res.put("packageName", packageName);
            res.put("appLabel", mContext.getPackageManager()
                    .getApplicationLabel(mContext.getPackageManager().getApplicationInfo(packageName, 0)));
            res.put("isSystemApp", isSystemApp(mContext, packageName));
        } catch (Exception e) {
            LogUtil.logError("[packageManager] (createAppInfo) Exception: " + e);
            return null;
        }

        return res;
    }

    /**
     * Collects apps from running processes and then from running tasks, adding a task's package
     * only if it is not already listed. Entries whose lookup fails are left out; any exception
     * fails the whole call with null.
     */
    public Promise getRunningServices() {
        Promise promise = new Promise();
        ActivityManager manager = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        try {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo;
            List<ActivityManager.RunningTaskInfo> runningTaskInfo;
            JSONArray res = new JSONArray();

            if (manager != null) {
                runningAppProcessInfo = null;
                runningTaskInfo = null;

                runningAppProcessInfo = manager.getRunningAppProcesses();

                for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfo) {
                    // Only the first package of each process is listed.
                    JSONObject curApp = createAppInfoObject(info.pkgList[0]);

                    if (curApp != null)
                        res.put(curApp);
                }

                // Integer.MAX_VALUE puts no limit on the number of tasks requested.
                runningTaskInfo = manager.getRunningTasks(Integer.MAX_VALUE);

                for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfo) {
                    if (taskInfo.baseActivity != null) {
                        if (!isStringExistsInJSONArray(res, taskInfo.baseActivity.getPackageName())) {
                            JSONObject curApp = createAppInfoObject(taskInfo.baseActivity.getPackageName());

                            if (curApp != null)
                                res.put(curApp);
                        }
                    }
                }
            }

            promise.succeed(res);
        } catch (Exception ex) {
            LogUtil.logError("[packageManager] (getRunningServices) Exception: " + ex);
            promise.fail(null);
        }

        return promise;
    }

    /**
     * Tries the platform's forceStopPackage through reflection first; if that throws, falls back
     * to killBackgroundProcesses, which needs KILL_BACKGROUND_PROCESSES. Without it the promise
     * fails with "missingPermission" rather than null.
     */
    public Promise forceCloseApp(String appPackage) {
        Promise promise = new Promise();

        ActivityManager mActivityManager = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        try {
            // The method is looked up among those declared on the manager's runtime class, and
            // made accessible before it is invoked.
            Method forceStopPackage = mActivityManager.getClass().getDeclaredMethod("forceStopPackage", String.class);
            forceStopPackage.setAccessible(true);
            forceStopPackage.invoke(mActivityManager, appPackage);

            promise.succeed(null);
        } catch (Exception ex) {
            LogUtil.logError("[packageManager] (forceCloseApp) failed to access forceStopPackage method, Exception: " + ex);

            try {
                // The permission must be both declared in the manifest and granted.
                if (PermissionManager.isPermissionExistsInManifest(mContext, Manifest.permission.KILL_BACKGROUND_PROCESSES) &&
                        PermissionManager.hasPermission(mContext, Manifest.permission.KILL_BACKGROUND_PROCESSES)) {
                    mActivityManager.killBackgroundProcesses(appPackage);
                    promise.succeed(null);
                } else {
                    LogUtil.logError("[packageManager] (forceCloseApp) KILL_BACKGROUND_PROCESSES permission has not granted - rejecting...");
                    promise.fail("missingPermission");
                }
            } catch (Exception e) {
                LogUtil.logError("[packageManager] (forceCloseApp) failed to access forceStopPackage method, Exception: " + ex);
                promise.fail(null);
            }
        }

        return promise;
    }

    /**
     * mkdir creates only the last folder level, so this returns false when the folder already
     * exists, its parent is missing or an exception occurs.
     */
    public boolean createApplicationFolder() {
        File dir = new File(APPLICATIONS_FOLDER_DIRECTORY);
        try {
            return dir.mkdir();

        } catch (Exception ex) {
            LogUtil.logDebugAlt("[PackageManager] (createApplicationFolder) Exception: " + ex);
        }
        return false;
    }

    /**
     * Builds an uninstall intent for the given package, shared by deleteApp and any other caller.
     */
    public static Intent getDeleteAppIntent(String appPackage) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + appPackage));
        // Asks the uninstaller to return a result code, which deleteApp turns into its boolean.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        return intent;
    }

    /**
     * On Android O and later, the REQUEST_DELETE_PACKAGES permission is required, else the promise
     * fails with "missingPermission". The promise stays pending until the uninstall activity
     * returns, then resolves to true only for RESULT_OK.
     */
    public Promise deleteApp(final String appPackage) {
        final Promise promise = new Promise();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int result = mContext.checkSelfPermission(Manifest.permission.REQUEST_DELETE_PACKAGES);
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                promise.fail("missingPermission");
                return promise;
            }
        }

        ActivityForResult.startActivityForResult(mContext, getDeleteAppIntent(appPackage), new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int resultCode, Intent data) {
                promise.succeed(resultCode == Activity.RESULT_OK);
            }
        });

        return promise;
    }

    /**
     * Resolves to the app's icon converted to a Base64 string; an unknown package fails with null.
     */
    public Promise getAppIcon(String appPackage) {
        Promise promise = new Promise();
        try {
            android.content.pm.PackageManager pm = mContext.getPackageManager();
            Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(appPackage, 0));

            promise.succeed(FileTypeUtils.drawableToBase64String(icon));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            LogUtil.logError("[packageManager] (getAppIcon) Exception: " + e);
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Matches a substring of the array's whole JSON text, not a comparison of single fields.
     */
    private boolean isStringExistsInJSONArray(JSONArray jsonArray, String str) {
        return jsonArray.toString().contains(str);
    }

    /**
     * Resolves to the host app's own package name.
     */
    public Promise getPackageName() {
        Promise promise = new Promise();
        promise.succeed(mContext.getPackageName());
        return promise;
    }


    /**
     * On Android M and later, READ_CONTACTS must be granted, else the call fails with
     * "missingPermission". Resolves to true as soon as any given name is contained, ignoring case,
     * in any account type, e.g. "Sync" matches type "org.sample.sync"; an empty array or no match
     * gives false.
     */
    public Promise getAccountByPackageName(JSONArray packageNames) {
        Promise promise = new Promise();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionManager.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
                promise.fail("missingPermission");
                return promise;
            }
        }

        try {
            AccountManager am = AccountManager.get(mContext);
            Account[] accounts = am.getAccounts();

            for (int i = 0; i < packageNames.length(); i++) {
                for (Account account : accounts) {
                    if (account.type.toLowerCase().contains(packageNames.opt(i).toString().toLowerCase())) {
                        promise.succeed(true);
                        return promise;
                    }
                }
            }

            promise.succeed(false);
        } catch (Exception e) {
            LogUtil.logError("[packageManager] (getAccountByPackageName) Exception: " + e);
            promise.fail(null);
        }

        return promise;
    }

    /**
     * Overwrites the package's descriptor file with the given text and succeeds with true. The
     * in-memory pkgDescriptor is not changed; applyChanges calls refreshPackageInfo afterwards to
     * pick up the new file.
     */
    public Promise updatePackageDescriptor(String packageName, String descriptor) {
        Promise promise = new Promise();

        PackageInfo packageInfo = this.packages.get(packageName);
        if (packageInfo == null) {
            promise.fail(null);
            return promise;
        }

        File descriptorFile = new File(new StringBuilder()
                .append(packageInfo.basePath).append(File.separator).append(MCE_PACKAGE_DESC_FILENAME).toString());

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(descriptorFile);
            outputStream.write(descriptor.getBytes());
            outputStream.close();
            promise.succeed(true);
        } catch (IOException ex) {
            LogUtil.logError("(updatePackageDescriptor) Exception: " + ex, SERVICE_TAG);
            promise.fail(null);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    LogUtil.logError("(updatePackageDescriptor) failed to close stream, " + ex, SERVICE_TAG);
                }
            }
        }

        return promise;
    }

    /**
     * Resolves to true when the lowercased package name of an active device admin contains
     * packageName, so packageName should be given in lower case to match. A missing policy service
     * or no active admins gives false; an exception while listing admins fails with null.
     */
    public Promise isAdminEnabled(String packageName) {
        Promise promise = new Promise();

        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (dpm != null) {
            try {
                List<ComponentName> activeAdmins = dpm.getActiveAdmins();

                if (activeAdmins != null && activeAdmins.size() > 0) {
                    for (int i = 0; i < activeAdmins.size(); i++) {
                        String currentAdminPackageName = activeAdmins.get(i).getPackageName();

                        if (currentAdminPackageName.toLowerCase().contains(packageName)) {
                            promise.succeed(true);
                            return promise;
                        }
                    }
                }
            } catch (Exception e) {
                promise.fail(null);
                LogUtil.logError("(isAdminLockEnabled) Failed to get current active admins " + e, SERVICE_TAG);
                return promise;
            }
        }

        promise.succeed(false);
        return promise;
    }

    public Promise isDeviceSecured() {
        Promise promise = new Promise();
        // Wraps the context-based check below so it can be called through the method map.
        promise.succeed(isDeviceSecured(mContext));
        return promise;
    }

    /**
     * From Android M on, the keyguard's isDeviceSecure decides; on older releases, an enabled lock
     * pattern or a secure keyguard counts. A missing keyguard service always gives false.
     */
    public boolean isDeviceSecured(Context context) {
        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && kgm != null) {
            return kgm.isDeviceSecure();
        } else {
            return kgm != null && (isPatternEnabled(context) || isPassOrPinEnabled(kgm));
        }
    }

    private boolean isPatternEnabled(Context context) {
        String lockPatternEnable = android.provider.Settings.Secure.LOCK_PATTERN_ENABLED;
        // A missing setting reads as 0, meaning no pattern.
        return android.provider.Settings.Secure.getInt(context.getContentResolver(), lockPatternEnable, 0) == 1;
    }

    private boolean isPassOrPinEnabled(KeyguardManager kgm) {
        return kgm.isKeyguardSecure();
    }

    public Promise isSystemApp(String appPackage) {
        Promise promise = new Promise();
        promise.succeed(isSystemApp(mContext, appPackage));
        return promise;
    }

    /**
     * Unknown packages are logged and reported as false rather than failing.
     */
    public static boolean isSystemApp(Context ctx, String packageName) {
        boolean res = false;
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            // Updated system apps count as system apps as well, because either flag bit is enough.
            res = (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
            LogUtil.logError("[packageManager] (isSystemApp) NameNotFoundException: " + ex);
        }

        return res;
    }
}
