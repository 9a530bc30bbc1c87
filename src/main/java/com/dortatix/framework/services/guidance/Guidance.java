/*
 * Turns a JSON request into a guided walkthrough run by an accessibility service and reports the
 * outcome through a Promise. runGuideMe checks the platform level and that the accessibility
 * service is enabled, then validates the baseline. It builds a GuideSessionParams through
 * createGuideSessionParams, which filters instructions by OS version in getGuideInstructions and
 * merges the package lists. It then launches the baseline app in a fresh task, starts
 * InternalAccessibilityService, registers a static finish callback and sends the session
 * parameters in a local broadcast. The callback either settles the promise with the performed
 * steps or, when the user picks restart, broadcasts an event and reruns with the same promise.
 */
package com.dortatix.framework.services.guidance;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.view.DisplayCutout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under the service name "guidance"; setServiceMethodsMap ties request constants to
 * runGuideMe and runSampleGuideMe by method name.
 */
public class Guidance extends Service {

    /**
     * Returns the "supportedPackageNames" array with every item of "deviceSupportedPackages"
     * appended. When the first array exists, the items go into that array held by device itself,
     * so each call with the same object, including a restart, appends them again.
     * GuideSessionParams drops the repeats later.
     */
    private JSONArray addPackagesFromDevicePackages(JSONObject device) throws JSONException {
        JSONArray packagesArray = device.optJSONArray("supportedPackageNames");
        if(packagesArray == null) {
            packagesArray = new JSONArray();
        }
        JSONArray additionalPackagesFromDeviceData =  device.optJSONArray("deviceSupportedPackages");
        if(additionalPackagesFromDeviceData != null) {
            for (int i = 0; i < additionalPackagesFromDeviceData.length(); i++) {
                packagesArray.put(additionalPackagesFromDeviceData.get(i));
            }
        }
        return packagesArray;
    }

    /**
     * Returns true for Phone, Messages, Browser and Settings. FileManager is accepted only when
     * the manufacturer matches the checked name; null or any other value gives false.
     */
    private boolean checkIfBaseLineExists(IPC.Baseline baseLineEnum) {
        if (baseLineEnum == null) {
            return false;
        }
        boolean isEntryExist = true;
        switch (baseLineEnum) {
            case FileManager:
                if (!Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    isEntryExist = false;
                    LogUtil.logError("[Guidance] (checkIfBaseLineExists) Cannot open file manager for device other than samsung");
                    break;
                }
            // On a matching manufacturer the FileManager case has no break, so control falls
            // through to this break and isEntryExist stays true.
            case Phone:
            case Messages:
            case Browser:
            case Settings:
                break;
            default:
                isEntryExist = false;
        }

        return isEntryExist;
    }

    /**
     * Reads the guide options with defaults: stepTimeout 30000, focus colour "#2196F3", no
     * end-of-guide instruction box. A missing "instructions" array or a missing required
     * instruction field throws JSONException, which runGuideMe turns into a failed promise.
     */
    private GuideSessionParams createGuideSessionParams(JSONObject guideParamsObject) throws JSONException {
        ArrayList<Entry> guideInstructions = getGuideInstructions(guideParamsObject.getJSONArray("instructions"));
        JSONArray filteredPackagesArray = addPackagesFromDevicePackages(guideParamsObject);
        int stepTimeout = guideParamsObject.optInt("stepTimeout", 30000);
        boolean shouldShowInstructionsBoxOnGuideDone = guideParamsObject.optBoolean("showInstructionsBoxOnGuideEnd", false);
        String focusedAreaBorderColor = guideParamsObject.optString("focusedAreaColor", "#2196F3");
        String fontPath = guideParamsObject.optString("fontPath");
        JSONObject menuParams = guideParamsObject.optJSONObject("menuParams");
        JSONObject oopsDialogParams = guideParamsObject.optJSONObject("oopsClickDialogParams");
        JSONObject guideCompleteDialogParams = guideParamsObject.optJSONObject("guideCompleteDialogParams");

        int displayCutoutHeight = 0;
        // The top cutout inset is read only from API 28 on, and only when a current activity
        // exists. Any exception, such as one from insets that are not yet available, falls back to
        // 0.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                if (FrameworkHostService.currentActivity != null) {
                    DisplayCutout cutout = FrameworkHostService.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (cutout != null) {
                        displayCutoutHeight = cutout.getSafeInsetTop();
                    }
                }
            } catch (Exception e) {
                displayCutoutHeight = 0;
                LogUtil.logError("[Guidance] (createGuideSessionParams) Exception while reading displayCutout rects:" + e);
            }
        }

        return new GuideSessionParams(mContext, stepTimeout, focusedAreaBorderColor, guideInstructions, menuParams, oopsDialogParams, guideCompleteDialogParams, fontPath, filteredPackagesArray, shouldShowInstructionsBoxOnGuideDone, displayCutoutHeight);
    }

    /**
     * A null or unknown name gives TextView. optString returns "" for a missing key, and
     * valueOf("") throws, so that case also ends in TextView.
     */
    private Entry.EntryType getEntryType(String entryTypeStr) {
        try {
            if (entryTypeStr == null) {
                return Entry.EntryType.TextView;
            }
            else {
                return Entry.EntryType.valueOf(entryTypeStr);
            }
        } catch (Exception ignored) {
            return Entry.EntryType.TextView;
        }
    }

    /**
     * Builds the step list, keeping at most one entry per order number. A generic step (OS version
     * 0) is kept only if no entry has that order yet, while a step whose OS version matches the
     * device replaces any existing entry. For example, on OS 11 the input [order 2 os 0, order 2
     * os 11, order 3 os 11, order 3 os 0, order 4 os 9] gives order 2 (os 11) and order 3 (os 11),
     * and order 4 is dropped.
     */
    private ArrayList<Entry> getGuideInstructions(JSONArray instructions) throws JSONException {
        String versionString = Build.VERSION.RELEASE;
        int devicesOS;
        try {
            // Only the major number is kept: "8.1.0" becomes "8" and parses to 8, and "11" parses
            // directly to 11.
            if(versionString.contains(".")) {
                versionString = versionString.substring(0, versionString.indexOf("."));
            }
            devicesOS = Integer.parseInt(versionString);
        } catch (Exception e) {
            // When RELEASE has a non-numeric major part, steps are then matched against 6.
            devicesOS = 6;
            LogUtil.logError("[Guidance] (getGuideInstructions) failed to get device os version " + e);
        }
        ArrayList<Entry> entries = new ArrayList<>();
        Entry currentEntry;
        for (int i = 0; i < instructions.length(); i++ ) {
            int orderNumber;
            JSONObject instruction = instructions.getJSONObject(i);
            // This refers to position 0 of the raw array. If that instruction is skipped by the OS
            // filter, no entry is created with the first-item flag set.
            boolean isFirstItem = (i == 0);
            currentEntry = null;
            /**
             * if operating system version is not specify (==0) or device os version matches operating system version step, than step will run
             * for example, if operating system version is in instruction it must match device os.
             * Otherwise, the step should be ignored
             */
            int operatingSystemVersion = instruction.optInt("operatingSystemVersion", 0);
            orderNumber = instruction.getInt("order");

            if ((operatingSystemVersion == 0) || (operatingSystemVersion == devicesOS)) {
                // In cases that more than one step have the same orderNumber we get the first one or the one that match the devices OS
                if (!(operatingSystemVersion == 0 && isEntryNumberExist(entries, orderNumber))) { // if OS version is 0 and a step with this order number was already added we skip the current step
                    // Two matching-OS steps with the same order also reach this line, so the later
                    // one in the array wins.
                    if (operatingSystemVersion == devicesOS && isEntryNumberExist(entries, orderNumber)) { // on exact match, we will remove the previous step (which was added due to the 0 operatingSystemVersion)
                        // The replacement is appended at the end, so list order follows insertion
                        // and not order number. For example, on OS 11 the input [1 os 0, 2 os 0, 1
                        // os 11] ends as [2, 1].
                        entries = removeEntryFromList(entries, orderNumber);
                    }
                    String name = instruction.getString("entryName");
                    String entryTypeStr = instruction.optString("entryType");
                    int orderIndex = instruction.optInt("entryOrderNumber", -1);
                    boolean customEval = instruction.optBoolean("elementContainEntryName", false);
                    String instructionText = instruction.getString("instruction");
                    JSONArray skipWhereText = instruction.optJSONArray("skipWhereText");
                    boolean hasNextButton = instruction.optBoolean("hasNextButton", false);
                    boolean shouldTrustOnElementBounds = instruction.optBoolean("forceMaxWidth", false);
                    int numberOfParentsToClick = instruction.optInt("numberOfParents", 0);
                    int analyzeTimeFrame = instruction.optInt("instructionBoxPosition", -1);
                    currentEntry = new Entry(name, instructionText, orderNumber, getEntryType(entryTypeStr), hasNextButton, skipWhereText, customEval, isFirstItem, orderIndex, shouldTrustOnElementBounds, numberOfParentsToClick, analyzeTimeFrame);
                }
            }

            if(currentEntry != null) {
                entries.add(currentEntry);
            }
        }
        return entries;
    }

    /**
     * Maps the baseline to a launch intent, using each app's launcher intent and the default SMS
     * and dialer packages. A package with no launch intent falls back to the system settings
     * screen. A null baseline or any exception returns null, which runGuideMe reports as
     * "notSupported".
     */
    private Intent getIntentToStartFromBaseLine(IPC.Baseline baseLineEnum) {
        try {
            if (baseLineEnum == null) {
                LogUtil.logError("[Guidance] (getIntentToStartFromBaseLine) baseLineEnum is null, rejecting promise ");
                return null;
            }
            Intent intent;
            String packageName;
            switch(baseLineEnum) {
                case Settings:
                    intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    break;
                case Browser:
                    packageName = "com.android.chrome";
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                    break;
                case FileManager:
                    packageName = "com.sec.android.app.myfiles";
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                break;
                case Messages:
                    packageName = Telephony.Sms.getDefaultSmsPackage(mContext);
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                    break;
                case Phone:
                    TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
                    packageName = tm.getDefaultDialerPackage();
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                break;
                default:
                    intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            }
            if (intent == null) {
                LogUtil.logError("[Guidance] (getIntentToStartFromBaseLine) got null intent, returning settings intent as default");
                intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            }
            return intent;
        } catch (Exception e) {
            LogUtil.logError("[Guidance] (getIntentToStartFromBaseLine) failed to convert baseLine to intent, rejecting promise: " + e);
        }
        return null;
    }

    /**
     * Serialises each entry's name, order number, next-button flag and skippable flag. An entry
     * whose put throws is logged and left out, so the array can be shorter than the input list.
     */
    private JSONArray getPerformedSteps(ArrayList<Entry> guideEntries) {
        JSONArray performedStepsArr = new JSONArray();

        for (Entry entry : guideEntries) {
            JSONObject entryJson = new JSONObject();
            try {
                entryJson.put("entryName", entry.getName());
                entryJson.put("order", entry.getEntryNumber());
                entryJson.put("hasNextButton", entry.hasNextButton());
                entryJson.put("isSkippableStep", entry.isSkippableStep());
                performedStepsArr.put(entryJson);
            } catch (Exception e) {
                LogUtil.logError("[Guidance] (getPerformedSteps) failed to build guide result: " + e);
            }
        }

        return performedStepsArr;
    }

    /**
     * Looks up the platform "status_bar_height" dimension. It returns 0 when the identifier is not
     * found, since getIdentifier yields 0 for a missing resource.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Linear scan over the list, which is enough because getGuideInstructions holds at most one
     * entry per order number.
     */
    private boolean isEntryNumberExist(ArrayList<Entry> entries, int orderNumber) {
        for (Entry entry : entries) {
            if (entry.getEntryNumber() == orderNumber) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes every entry with the given order number in place through the iterator, avoiding a
     * concurrent modification error, and returns the same list object.
     */
    private ArrayList<Entry> removeEntryFromList(ArrayList<Entry> entries, int orderNumber) {
        
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getEntryNumber() == orderNumber) {
                iterator.remove();
            }
        }
        return entries;
    }

    /**
     * Entry point for a first run: a new promise that is not marked as a restart.
     */
    public Promise runGuideMe(JSONObject guideParamsObject) {
        return runGuideMe(guideParamsObject, new Promise(), false);
    }

    /**
     * Failures come back on the promise rather than as exceptions. Below LOLLIPOP_MR1 it fails
     * with "notSupported", without the accessibility service it fails with "missingPermission", a
     * bad baseline or bad params fail with null, and an intent that can't be built fails with
     * "notSupported". Otherwise it returns the pending promise, which the finish callback settles
     * later.
     */
    public Promise runGuideMe(final JSONObject guideParamsObject, final Promise promise, boolean isRestart) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            promise.fail("notSupported");
            return promise;
        } else if (!PermissionManager.hasAccessibilityServiceEnabled(mContext.getApplicationContext())) {
            promise.fail("missingPermission");
            return promise;
        }
        GuideSessionParams originalGuideSessionParams;
        final IPC.Baseline baseLineEnum;
        try {
            // getString throws on a missing "baseline" and valueOf throws on an unknown name. Both
            // are caught below and fail the promise with null.
            baseLineEnum = IPC.Baseline.valueOf(guideParamsObject.getString("baseline"));
            if(!checkIfBaseLineExists(baseLineEnum)) {
                promise.fail(null);
                return promise;
            }
            originalGuideSessionParams = createGuideSessionParams(guideParamsObject);
            if(isRestart) {
                originalGuideSessionParams.setIsRestart(true);
            }
        } catch (Exception e) {
            LogUtil.logError("[Guidance] (runGuideMe) failed to get test params, Exception: " + e);
            promise.fail(null);
            return promise;
        }

        final GuideSessionParams guideSessionParams = originalGuideSessionParams;

        Intent intent = getIntentToStartFromBaseLine(baseLineEnum);
        if(intent == null) {
            promise.fail("notSupported");
            return promise;
        }
        // Launches the baseline app as the root of a new, cleared task that keeps no history entry
        // and stays out of recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Start activity
        ActivityForResult.startActivityForResult(mContext, intent, null);

        // Start service
        Intent serviceIntent = new Intent(mContext.getApplicationContext(), InternalAccessibilityService.class);
        mContext.startService(serviceIntent);
        // The callback is held statically by the service, so each call replaces the one from the
        // previous run. restartCurrentGuide reuses the same JSON object and promise.
        InternalAccessibilityService.initOnGuideFinishCallback(new InternalAccessibilityService.GuideMeCallback() {
            @Override
            public void onGuideFinished(boolean isGuideFinishedSuccess, ArrayList<Entry> performedSteps, IPC.FinishGuideReason finishGuideReason, IPC.FinishGuideViewType finishGuideViewType, IPC.FinishGuideSelectedAction finishGuideSelectedAction) {
                JSONObject guideResult = new JSONObject();
                try {
                    guideResult.put("performedSteps", getPerformedSteps(performedSteps));
                    guideResult.put("finishGuideReason", finishGuideReason.name());
                    if (finishGuideViewType != null) {
                        guideResult.put("promptedFinishView", finishGuideViewType.name());
                    }
                    if (finishGuideSelectedAction != null) {
                        guideResult.put("finishGuideSelectedAction", finishGuideSelectedAction.name());
                    }
                }
                catch (Exception e) {
                    LogUtil.logError("[Guidance] (onGuideFinished) failed to build guide result: " + e);
                }
                finally {
                    // A restart selection does not settle the promise. It broadcasts a
                    // "guideEvent" carrying the partial result and leaves the promise open for the
                    // rerun. Because delivery sits in finally, a result whose puts failed part way
                    // is still sent.
                    if(IPC.FinishGuideSelectedAction.RestartGuide.equals(finishGuideSelectedAction)) {
                        JSONObject guideResponse = new JSONObject();
                        try {
                            guideResponse.put("name", "guideEvent");
                            guideResponse.put("data", guideResult);
                        } catch(JSONException e) {
                            LogUtil.logError("[Guidance] (onGuideFinished) failed to build guide event: " + e);
                        }
                        promise.broadcast(guideResponse);
                    } else {
                        promise.succeed(guideResult);
                    }
                }
            }

            @Override
            public void restartCurrentGuide() {
                runGuideMe(guideParamsObject, promise, true);
            }
        });

        // Send intent to init guide
        Intent guideIntent = new Intent("action.accessibility.service.startSession").putExtra("sessionParams", guideSessionParams);
        // LocalBroadcastManager returns false when no receiver is registered for the action. That
        // value is only logged, and the promise stays pending.
        boolean isBroadcastSent = LocalBroadcastManager.getInstance(mContext).sendBroadcast(guideIntent);
        LogUtil.logError("[Guidance] (runGuideMe) isBroadcastSent: " + isBroadcastSent);
        return promise;
    }

    @Deprecated
    public Promise runSampleGuideMe() {
        // Kept for the RUN mapping and always answers with a failed "notSupported" promise.
        return Promise.failed("notSupported");
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.RUN, "runSampleGuideMe");
        mServiceMethodsMap.put(IPC.request.RUN_GUIDE_ME, "runGuideMe");

        mNativeMethodParamNames.put("runSampleGuideMe", new String[0]);
        // The registered types list a single JSONObject, matching the one-argument runGuideMe
        // overload rather than the three-argument one.
        mNativeMethodParamNames.put("runGuideMe", new String[]{"instructions"});

        mNativeMethodParamTypes.put("runSampleGuideMe", new Class[0]);
        mNativeMethodParamTypes.put("runGuideMe", new Class[]{JSONObject.class});
    }

    @Override
    public void setServiceName() {
        mServiceName = "guidance";
    }
}
