/*
 * Bundles everything the accessibility service needs for one guide session: the ordered steps,
 * timing, colours, font path, cutout height, restart flag, menu and dialog settings, and the
 * packages the guide may run in. Guidance builds it and sends it as an Intent extra. The
 * constructor always places the resolved settings package first in the package list.
 */
package com.dortatix.framework.services.guidance;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parceling round-trips only mId. A copy rebuilt from a Parcel has every other field at its
 * default: nulls, zeros and false.
 */
public class GuideSessionParams implements Parcelable {
    public int mId;
    public String mFocusedAreaBorderColor;
    public ArrayList<Entry> mGuideSession;
    public GuideMenuParams mGuideMenuParams;
    public GuideDialogParams mOopsDialogParams;
    public GuideDialogParams mGuideCompletedDialogParams;
    public String mFontPath;
    public ArrayList<String> mSupportedPackageNames;
    public int mStepTimeout;
    public boolean mShowInstructionBoxOnGuideEnd;
    public int mDisplayCutoutHeight;
    public static final String DEFAULT_SETTINGS_PACKAGE_NAME = "com.android.settings";
    public boolean mIsRestart;

    /**
     * Null menu or dialog JSON becomes an empty object, so those settings fall back to their own
     * defaults. Throws JSONException if a package array item can't be read as a string.
     */
    public GuideSessionParams(Context context, int stepTimeout, String focusedAreaBorderColor,
                              ArrayList<Entry> guideSession, JSONObject menuParams, JSONObject oopsClickDialogParams,
                              JSONObject guideCompleteDialogParams, String guideFontPath,
                              JSONArray supportedPackageNames, boolean showInstructionsBoxOnGuideEnd, int displayCutoutHeight) throws JSONException {
        if (menuParams == null) {menuParams = new JSONObject(); }
        if (oopsClickDialogParams == null) {oopsClickDialogParams = new JSONObject(); }
        if (guideCompleteDialogParams == null) { guideCompleteDialogParams = new JSONObject(); }

        this.mGuideSession = guideSession;
        this.mStepTimeout = stepTimeout;
        this.mFocusedAreaBorderColor = focusedAreaBorderColor;
        this.mGuideMenuParams = new GuideMenuParams(menuParams);
        this.mOopsDialogParams = new GuideDialogParams(IPC.FinishGuideViewType.Oops.ordinal(), oopsClickDialogParams);
        this.mGuideCompletedDialogParams = new GuideDialogParams(IPC.FinishGuideViewType.GuideCompleted.ordinal(), guideCompleteDialogParams);
        this.mFontPath = guideFontPath;
        this.mShowInstructionBoxOnGuideEnd = showInstructionsBoxOnGuideEnd;

        // Filter supported packages
        mSupportedPackageNames = new ArrayList<>();
        // The list starts with the settings package, and the later items skip any name already
        // present. For example, with settings resolving to S and input [A, S, A], the result is
        // [S, A].
        mSupportedPackageNames.add(querySettingPkgName(context));
        if (supportedPackageNames != null) {
            for (int i = 0; i < supportedPackageNames.length(); i++) {
                String packageName = supportedPackageNames.getString(i);
                if (!mSupportedPackageNames.contains(packageName)) { mSupportedPackageNames.add(packageName); }
            }
        }

        this.mDisplayCutoutHeight = displayCutoutHeight;
    }

    private GuideSessionParams(Parcel parcel) {
        mId = parcel.readInt();
    }

    /**
     * Uses the package of the first activity that resolves ACTION_SETTINGS with
     * MATCH_DEFAULT_ONLY. It falls back to DEFAULT_SETTINGS_PACKAGE_NAME when nothing resolves.
     */
    private String querySettingPkgName(Context context){
        String settingPkgName = DEFAULT_SETTINGS_PACKAGE_NAME;

        final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps != null && apps.size() != 0){
            settingPkgName = apps.get(0).activityInfo.packageName;
        }
        return settingPkgName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDisplayCutoutHeight() {
        return mDisplayCutoutHeight;
    }

    public ArrayList<Entry> getGuideSession() {
        return mGuideSession;
    }

    public String getFocusedAreaBorderColor() { return mFocusedAreaBorderColor; }

    public GuideMenuParams getGuideMenuParams() {
        return mGuideMenuParams;
    }

    public GuideDialogParams getOopsDialogParams() {
        return mOopsDialogParams;
    }

    public GuideDialogParams getGuideCompletedDialogParams() { return mGuideCompletedDialogParams; }

    public String getFontPath() {
        return mFontPath;
    }

    public int getStepTimeout() {
        return mStepTimeout;
    }

    public ArrayList<String> getSupportedPackageNames() {
        return mSupportedPackageNames;
    }

    public boolean isRestart() {
        return mIsRestart;
    }

    /**
     * Set by Guidance only when runGuideMe reruns after the user chose restart; it is false
     * otherwise.
     */
    public void setIsRestart(boolean isRestart) {
        this.mIsRestart = isRestart;
    }

    public static final Parcelable.Creator<GuideSessionParams> CREATOR = new Parcelable.Creator<GuideSessionParams>() {
        @Override
        public GuideSessionParams createFromParcel(Parcel param1Parcel) {
            return new GuideSessionParams(param1Parcel);
        }

        @Override
        public GuideSessionParams[] newArray(int param1Int) {
            return new GuideSessionParams[param1Int];
        }
    };

    public boolean shouldShowInstructionsBoxOnGuideDone() {
        return mShowInstructionBoxOnGuideEnd;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
    }
}
