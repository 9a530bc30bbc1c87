package com.dortatix.framework.services.transfer.filetype;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.dortatix.framework.services.transfer.Transfer;

import app.logging.LogUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An installed app: package, label, apk size and icon (the package's own icon when none is given).
 */
public class ApplicationData {
    public final Context context;
    public final String packageId;
    public final String label;
    public Drawable appIcon;
    public final boolean isSystemApp;

    public ApplicationData(Context context, String packageId, String label, Drawable appIcon, boolean isSystemApp) {
        this.context = context;
        this.packageId = packageId;
        this.label = label;
        this.appIcon = appIcon;
        this.isSystemApp = isSystemApp;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        try {
            return new File(context.getPackageManager().getApplicationInfo(packageId, 0).sourceDir).length();
        } catch (Exception e) {
            return 0;
        }
    }

    public Drawable getAppIcon() {
        if (appIcon == null) {
            try {
                appIcon = context.getPackageManager().getApplicationIcon(packageId);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logError("[ApplicationData] (getAppIcon) Exception: " + e);
            }
        }
        return appIcon;
    }

    public JSONObject toJSON() {
        JSONObject details = new JSONObject();
        try {
            details.put("packageId", packageId).put("label", label).put("size", getSize()).put("isSystemApp", isSystemApp);
        } catch (JSONException e) {
            LogUtil.logError("[ApplicationData] Exception: " + e);
        }
        return MultimediaItem.itemJSON(Transfer.SupportedTypes.Apps, details);
    }
}
