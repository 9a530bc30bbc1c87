package com.dortatix.framework.services.applicationserver;

import android.app.Activity;
import android.content.Context;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.packagemanager.PackageManager;

import app.bridge.Holder;
import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.File;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationServer extends Service {

	public final String defaultAppPath = "";

	/**
	 * Returns null when the URL can't be parsed or any later step throws. For a non-Activity
	 * context or a missing package manager, it returns the holder's value without ever setting it.
	 * The success callback writes the path into the holder, and await is called before that value
	 * is read.
	 */
	public File getApplicationResourceByURL(Context context, String url) {

		final Holder<File> appEntryPath = new Holder<>();

		if ( context instanceof Activity) {
			try {
				URI httpRequestUri = new URI(url);
				String appName = getAppNameFromURL(httpRequestUri);
				String requestedPath = getResourcePathFromURL(httpRequestUri);
				PackageManager packageManager = (PackageManager) ServiceManager.getService("packageManager");
				if (packageManager != null) {
					Promise getAppPathPromise = packageManager.getApplicationResourcePath(appName, requestedPath);
					getAppPathPromise
							.onSuccess(new Promise.Callback() {
								@Override
								public void onTrigger(Object result) {
									String appEntryPathStr = (String) result;
									appEntryPath.value = new File(appEntryPathStr);
								}
							});
					getAppPathPromise.await();
				}
			} catch (Exception e) {
				LogUtil.logDebugAlt("[ApplicationServer] Exception (getApplicationResourceByURL): " + e.getClass().getSimpleName());
				return null;
			}
		}

		return appEntryPath.value;
	}

	public String getAppNameFromURL (URI uri) {
		return uri.getHost();
	}

	public String getResourcePathFromURL (URI uri) {
		return uri.getPath();
	}

	public Promise getBasePath() {

		JSONObject result = new JSONObject();

		try {
			result.put("basePath", "mce://");
		} catch (JSONException e) {
			LogUtil.logDebugAlt("[ApplicationServer] Exception (getBasePath): " + e.getClass().getSimpleName());
		}

		return Promise.succeeded(result);
	}

	@Override
	public void setServiceName() {
		this.mServiceName = "applicationServer";
	}

	@Override
	public void setServiceMethodsMap() {
		this.mServiceMethodsMap.put(IPC.protocol.request.GET_BASE_PATH, "getBasePath");

		this.mNativeMethodParamNames.put("getBasePath", new String[] {});
		this.mNativeMethodParamTypes.put("getBasePath", new Class[] {});
	}
}
