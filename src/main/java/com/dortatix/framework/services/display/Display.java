/*
 * Exposes the device's display settings and window state to a bridge as Promise-returning
 * operations. It reads and writes system settings for brightness, auto-brightness, screen timeout
 * and haptic feedback, queries the live wallpaper and the display cutout, toggles keep-screen-on,
 * and passes status bar changes to a delegate. setServiceMethodsMap registers each operation under
 * an IPC request key, together with its parameter names and types. One-shot calls settle the
 * returned Promise once, while the listen calls keep their Promise open and broadcast change
 * events until a "stop" notification tears down their observer or receiver.
 * registerFullscreenBackgroundHandler must run before changeFullscreenBackgroundState can deliver
 * anything.
 */
package com.dortatix.framework.services.display;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.services.Service;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Display extends Service {
    /**
     * Set from outside this class; when it is null, both status bar operations fail with
     * "notSupported" instead of changing anything.
     */
    public DisplayDelegate mDisplayDelegate;
    /**
     * Long-lived Promise created by registerFullscreenBackgroundHandler;
     * changeFullscreenBackgroundState broadcasts show/hide events through it and fails while it is
     * still null.
     */
    public Promise fullscreenBackgroundHandler;

    /**
     * Builds a listener that turns each change of a 0/1 system setting into a broadcast {name:
     * notificationName, data: {enabled}} on the returned Promise, and keeps it alive until the
     * caller sends a "stop" notification.
     */
    private Promise listenToSettingsChangeBoolean(final String settingName, final String notificationName) {
        final Promise promise = new Promise();
        // Each listener gets its own thread, named after the notification, so the observer's
        // onChange runs off the main thread and can be shut down on its own at stop.
        final HandlerThread handlerThread = new HandlerThread(notificationName + "HandlerThread");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri rtlModeUri = Settings.System.getUriFor(settingName);
        final ContentObserver observer = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true makes writes done by this process, such as setAutoBrightnessState
                // or setTouchFeedbackState, trigger the event too.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // The setting is read again rather than taken from the callback; an unset setting
                // reads as 0, so it is reported as enabled false, and only the value 1 counts as
                // enabled.
                final int enabled = Settings.System.getInt(mContext.getContentResolver(), settingName, 0);
                try {
                    promise.broadcast(new JSONObject()
                            .put("name", notificationName)
                            .put("data", new JSONObject()
                                .put("enabled", (enabled == 1))));
                } catch(JSONException exception) {
                    LogUtil.logError(String.format("[Display] (listenToSettingsChangeBoolean) failed to send event " +
                            "%s", exception));
                }
            }
        };
        // Registered with notifyForDescendants false, so only this exact setting URI fires the
        // observer.
        resolver.registerContentObserver(rtlModeUri, false, observer);
        // The handler receives messages the caller sends on the Promise; the payload must hold a
        // "notification" object with a "name", otherwise getJSONObject throws and the error is
        // only logged.
        promise.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger(Object data) {
                try {
                    final JSONObject notification = ((JSONObject) data).getJSONObject("notification");
                    // Any name other than "stop" is ignored and leaves the listener running.
                    if (!notification.getString("name").equals("stop")) {
                        return;
                    }
                    try {
                        // Unregistering before quitting the thread keeps the observer from posting
                        // new change callbacks to a looper that has stopped; each step is guarded
                        // on its own so a failure in one still lets the other run.
                        resolver.unregisterContentObserver(observer);
                    } catch(Exception exception) {
                        LogUtil.logError("[Display] (listenToSettingsChangeBoolean) unregisterReceiver in stop " +
                                "event Exception: " + exception);
                    }
                    try {
                        handlerThread.quit();
                    } catch(Exception exception) {
                        LogUtil.logError("[Display] (listenToSettingsChangeBoolean) failed to quit HandlerThread " +
                                exception);
                    }
                    // Settling the Promise with null marks the end of the listener stream for the
                    // caller.
                    promise.succeed(null);
                } catch (JSONException exception) {
                    LogUtil.logError(String.format("[Display] (listenToSettingsChangeBoolean) (onTrigger) " +
                            "Exception %s", exception));
                }
            }
        });
        return promise;
    }

    /**
     * Same lifecycle as listenToSettingsChangeBoolean, but each event carries the raw integer as
     * {name, data: {value}} rather than a 0/1 flag.
     */
    private Promise listenToSettingsChangeInteger(final String settingName, final String notificationName) {
        final Promise promise = new Promise();
        final HandlerThread handlerThread = new HandlerThread(notificationName + "HandlerThread");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri rtlModeUri = Settings.System.getUriFor(settingName);
        final ContentObserver observer = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // An unset setting is reported as value 0, with no separate "missing" signal.
                final int value = Settings.System.getInt(mContext.getContentResolver(), settingName, 0);
                try {
                    promise.broadcast(new JSONObject()
                            .put("name", notificationName)
                            .put("data", new JSONObject()
                                    .put("value", value)));
                } catch(JSONException exception) {
                    LogUtil.logError(String.format("[Display] (listenToSettingsChangeInteger) failed to send " +
                            "event %s", exception));
                }
            }
        };
        resolver.registerContentObserver(rtlModeUri, false, observer);
        promise.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger(Object data) {
                try {
                    final JSONObject notification = ((JSONObject) data).getJSONObject("notification");
                    if (!notification.getString("name").equals("stop")) {
                        return;
                    }
                    try {
                        resolver.unregisterContentObserver(observer);
                    } catch(Exception exception) {
                        LogUtil.logError("[Display] (listenToSettingsChangeInteger) unregisterReceiver in stop " +
                                "event Exception: " + exception);
                    }
                    try {
                        handlerThread.quit();
                    } catch(Exception exception) {
                        LogUtil.logError("[Display] (listenToSettingsChangeInteger) failed to quit HandlerThread " +
                                exception);
                    }
                    promise.succeed(null);
                } catch (JSONException exception) {
                    LogUtil.logError(String.format("[Display] (listenToSettingsChangeInteger) (onTrigger) " +
                            "Exception %s", exception));
                }
            }
        });
        return promise;
    }

    /**
     * Sends a show or hide event to whoever holds the Promise from
     * registerFullscreenBackgroundHandler; action 0 sends hideBackground with empty data, and
     * action 1 sends showBackground with backgroundData passed through unchanged.
     */
    public Promise changeFullscreenBackgroundState(int action, JSONObject backgroundData) {
        Promise promise = new Promise();
        if (fullscreenBackgroundHandler != null) {
            JSONObject notification = new JSONObject();
            // Any action other than 0 or 1 matches no case, so nothing is broadcast, yet the
            // Promise below still succeeds.
            switch (action) {
                // Hide
                case 0:
                    try {
                        notification.put("name", "hideBackground");
                        notification.put("data", new JSONObject());
                        fullscreenBackgroundHandler.broadcast(notification);
                    } catch (Exception e) {
                        LogUtil.logError(String.format("[Display] (changeFullscreenBackgroundState) Exception: %s", e));
                    }
                    break;
                // Show
                case 1:
                    try {
                        notification.put("name", "showBackground");
                        notification.put("data", backgroundData);
                        fullscreenBackgroundHandler.broadcast(notification);
                    } catch (Exception e) {
                        LogUtil.logError(String.format("[Display] (changeFullscreenBackgroundState) Exception: %s", e));
                    }
                    break;
            }
            // Reached even when building or broadcasting the event threw, because that exception
            // is only logged inside the case.
            promise.succeed(null);
        } else {
            // Fails when no handler has been registered, for example when this is called before
            // registerFullscreenBackgroundHandler.
            promise.fail(null);
            LogUtil.logError("[Display] (changeFullscreenBackgroundState) Handler is not registered! - Ignoring");
        }
        return promise;
    }

    public Promise getAutoBrightnessState() {
        Promise promise = new Promise();
        try {
            // The default -1 stands for an unset setting, so a missing setting resolves false;
            // only mode 1 resolves true.
            final int autoBrightness = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
            promise.succeed(autoBrightness == 1);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (getAutoBrightnessState) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Resolves the brightness as a whole percentage, truncated toward zero: a stored 127 gives 127
     * / 255 × 100 = 49.8, cast to 49. This getInt form has no default, so a missing setting throws
     * and the Promise fails.
     */
    public Promise getBrightnessLevel() {
        Promise promise = new Promise();
        try {
            int value = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            // The setting ranges over 0-255; report it as a percentage
            promise.succeed((int) (value / 255f * 100));
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (getBrightnessLevel) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    public Promise getDisplayCutoutHeight() {
        Promise promise = new Promise();
        // Cutouts can only be read on API 28 and above; on older devices, and whenever the lookups
        // below find nothing, the method resolves 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (FrameworkHostService.currentActivity != null) {
                    // getRootWindowInsets returns null while the decor view is not attached; the
                    // resulting NullPointerException is caught below, and the method then falls
                    // through to resolve 0.
                    final DisplayCutout displayCutout = FrameworkHostService.currentActivity
                            .getWindow()
                            .getDecorView()
                            .getRootWindowInsets()
                            .getDisplayCutout();
                    if (displayCutout != null) {
                        // The safe top inset in pixels, which is the height content must leave
                        // clear at the top.
                        promise.succeed(displayCutout.getSafeInsetTop());
                        return promise;
                    }
                }
            } catch (Exception e) {
                LogUtil.logError(String.format("[Display] (getDisplayCutoutTop) Exception while reading " +
                        "displayCutout rects:%s", e));
            }
        }
        promise.succeed(0);
        return promise;
    }

    public Promise getScreenTimeout() {
        Promise promise = new Promise();
        try {
            // Read as a long with default -1, so an unset setting also resolves -1.
            final long value = Settings.System.getLong(mContext.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, -1);
            // A stored value equal to Integer.MAX_VALUE is reported as -1, the same value an unset
            // setting gives.
            promise.succeed(value != Integer.MAX_VALUE ? value : -1);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (getScreenTimeout) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Resolves true when the current wallpaper is a live wallpaper component; getWallpaperInfo
     * returns null for a static image, which resolves false.
     */
    public Promise isLiveWallpaperExists() {
        Promise promise = new Promise();
        try {
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
            final WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            promise.succeed(wallpaperInfo != null);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (isLiveWallpaperExists) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    public Promise isTouchFeedbackEnabled() {
        Promise promise = new Promise();
        try {
            final int isEnabled = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
            promise.succeed(isEnabled == 1);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (isTouchFeedbackEnabled) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on the current host activity's window, and resolves once
     * the window holds the requested state.
     */
    public Promise keepScreenOn(final boolean enable) {
        final Promise promise = new Promise();
        final Activity activity = FrameworkHostService.currentActivity;
        if (activity != null) {
            // The current flag is read first so that a request that changes nothing resolves at
            // once, without a trip to the UI thread.
            boolean isOn = (activity.getWindow().getAttributes().flags &
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            if ((isOn && enable) || (!isOn && !enable)) {
                promise.succeed(null);
                return promise;
            } else {
                // Window flags are changed on the activity's UI thread, so in this branch the
                // Promise settles later, after the Runnable has run.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (enable) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        promise.succeed(null);
                    }
                });
                return promise;
            }
        } else {
            // With no current activity there is no window to change, so the request fails.
            LogUtil.logError("[Display] (keepScreenOn) FrameworkHost activity is null");
            promise.fail(null);
            return promise;
        }
    }

    /**
     * Relays the framework's in-process pause, resume and destroy broadcasts to the caller as
     * appMinimized, appResumed and appDestroyed events. It uses LocalBroadcastManager, so only
     * broadcasts sent through it within this app arrive.
     */
    public Promise listenToAppActivity() {
        final Promise promise = new Promise();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String notification = null;
                final String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Each action the filter admits maps to one event name; the filter below admits
                // only these three actions.
                switch (action) {
                    case "com.dortatix.action.onPause":
                        notification = "appMinimized";
                        break;
                    case "com.dortatix.action.onResume":
                        notification = "appResumed";
                        break;
                    case "com.dortatix.action.onDestroy":
                        notification = "appDestroyed";
                        break;
                }
                // The event carries an empty JSON object, so the event name is the whole message.
                promise.emitEvent(notification, new JSONObject());
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortatix.action.onPause");
        filter.addAction("com.dortatix.action.onResume");
        filter.addAction("com.dortatix.action.onDestroy");
        promise.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger(Object o) {
                // "stop" may come at the top level (ActivityForResult) or nested under
                // "notification" (the bridge), matched case-insensitively.
                JSONObject nested = ((JSONObject) o).optJSONObject("notification");
                String notification = (nested != null ? nested : (JSONObject) o).optString("name", "");
                try {
                    // Unlike the settings listeners, this stop check ignores case, so "Stop" or
                    // "STOP" also unregisters the receiver and ends the stream.
                    if (receiver != null && notification.equalsIgnoreCase("stop")) {
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
                        promise.succeed(null);
                    }
                } catch (Exception e) {
                    LogUtil.logError(String.format("[Display] (listenToAppActivity) (onTrigger) failed to " +
                            "unregister receiver: %s", e));
                }
            }
        });
        try {
            // Registration comes after the stop handler is attached; if it throws, the error is
            // only logged and the Promise is still returned, but it will never emit events.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (listenToAppActivity) failed to register receiver: %s", e));
        }
        return promise;
    }

    /**
     * Events carry enabled true only when the brightness mode setting is 1.
     */
    public Promise listenToAutoBrightnessState() {
        return listenToSettingsChangeBoolean(Settings.System.SCREEN_BRIGHTNESS_MODE, "autoBrightnessState");
    }

    /**
     * Events carry the raw stored value, not the percentage that getBrightnessLevel resolves; a
     * stored 127 arrives as value 127.
     */
    public Promise listenToBrightnessLevelChange() {
        return listenToSettingsChangeInteger(Settings.System.SCREEN_BRIGHTNESS, "brightnessLevel");
    }


    /**
     * Events carry the stored value as-is; unlike getScreenTimeout, Integer.MAX_VALUE is not
     * mapped to -1 here.
     */
    public Promise listenToScreenTimeoutChange() {
        return listenToSettingsChangeInteger(Settings.System.SCREEN_OFF_TIMEOUT, "screenTimeoutLevel");
    }

    public Promise listenToTouchFeedbackState() {
        return listenToSettingsChangeBoolean(Settings.System.HAPTIC_FEEDBACK_ENABLED, "touchFeedbackState");
    }

    /**
     * Listens to the system wallpaper-changed broadcast and emits liveWallpaperChange events
     * reporting whether the new wallpaper is live, until a "stop" notification unregisters the
     * receiver.
     */
    public Promise listenToWallpaperChange() {
        final Promise promise = new Promise();
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // The filter admits only this action; the check also guards against a null action.
                if (action != null && action.equals(Intent.ACTION_WALLPAPER_CHANGED)) {
                    final WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
                    // Read again for each broadcast, using the same null test as
                    // isLiveWallpaperExists to decide isLiveWallpaper.
                    final WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
                    try {
                        promise.broadcast(new JSONObject()
                                .put("name", "liveWallpaperChange")
                                .put("data", new JSONObject()
                                    .put("isLiveWallpaper", wallpaperInfo != null)));
                    } catch(JSONException exception) {
                        LogUtil.logError(String.format("[Display] (listenToWallpaperChange) failed to send event " +
                                "%s", exception));
                    }
                }
            }
        };
        promise.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger (Object data) {
                try {
                    final JSONObject notification = ((JSONObject) data).getJSONObject("notification");
                    if (!notification.getString("name").equals("stop")) {
                        return;
                    }
                    try {
                        // Unregisters through the same Context used to register below; a failure
                        // here is logged, and the Promise is still settled.
                        mContext.unregisterReceiver(mReceiver);
                    } catch(Exception exception) {
                        LogUtil.logError("[Display] (listenToWallpaperChange) unregisterReceiver in stop event " +
                                "Exception: " + exception);
                    }
                    promise.succeed(null);
                } catch (JSONException exception) {
                    LogUtil.logError(String.format("[Display] (listenToWallpaperChange) (onTrigger) " +
                            "Exception %s", exception));
                }
            }
        });
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver is registered after the stop handler is in place and, unlike the other
        // listeners, outside a try block, so a registration exception reaches the caller.
        mContext.registerReceiver(mReceiver, filter);
        return promise;
    }

    /**
     * Each call replaces the stored Promise, so a handler from an earlier call no longer receives
     * show or hide events.
     */
    public Promise registerFullscreenBackgroundHandler() {
        fullscreenBackgroundHandler = new Promise();
        return fullscreenBackgroundHandler;
    }

    /**
     * WallpaperManager.clear() restores the system default wallpaper; an IOException from it fails
     * the Promise.
     */
    public Promise resetLiveWallpaper() {
        Promise promise = new Promise();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        try {
            wallpaperManager.clear();
            promise.succeed(null);
        } catch (IOException e) {
            LogUtil.logError(String.format("[Display] (resetLiveWallpaper) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Writes 1 for automatic and 0 for manual brightness.
     */
    public Promise setAutoBrightnessState(boolean enable) {
        Promise promise = new Promise();
        try {
            final boolean result = Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    enable ? 1 : 0);
            // Resolves with putInt's own boolean, so a write the settings provider rejects
            // resolves false instead of failing; failure is kept for thrown exceptions, such as
            // missing permission to write system settings.
            promise.succeed(result);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (setAutoBrightnessState) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    public Promise setBrightnessLevel(int level) {
        Promise promise = new Promise();
        // Convert the percentage to the setting's 0-255 range
        int androidLevel = level * 255;
        try {
            // The multiply happens before the divide so integer division does not round the
            // percentage away: 50 gives 50 × 255 = 12750, and 12750 / 100 stores 127.
            final boolean result = Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, androidLevel / 100);
            promise.succeed(result);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (setBrightnessLevel) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    /**
     * The timeout is written unchanged in the setting's own unit, milliseconds, with no conversion
     * or range check.
     */
    public Promise setScreenTimeout(int timeout) {
        Promise promise = new Promise();
        try {
            final boolean result = Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, timeout);
            promise.succeed(result);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (setScreenTimeout) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }

    /**
     * Fills three tables that must stay in step: IPC request key to method name, method name to
     * parameter names, and method name to parameter types. Each name string matches a public
     * method of this class and each type array mirrors that method's parameter list, so renaming a
     * method or changing its signature means editing all three tables.
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.request.RESET_LIVE_WALLPAPER, "resetLiveWallpaper");
        mServiceMethodsMap.put(IPC.request.IS_LIVE_WALLPAPER_EXISTS, "isLiveWallpaperExists");
        mServiceMethodsMap.put(IPC.request.SET_TOUCH_FEEDBACK_STATE, "setTouchFeedbackState");
        mServiceMethodsMap.put(IPC.request.IS_TOUCH_FEEDBACK_ENABLED, "isTouchFeedbackEnabled");
        mServiceMethodsMap.put(IPC.request.SET_AUTO_BRIGHTNESS_STATE, "setAutoBrightnessState");
        mServiceMethodsMap.put(IPC.request.GET_AUTO_BRIGHTNESS_STATE, "getAutoBrightnessState");
        mServiceMethodsMap.put(IPC.request.SET_SCREEN_TIMEOUT, "setScreenTimeout");
        mServiceMethodsMap.put(IPC.request.GET_SCREEN_TIMEOUT, "getScreenTimeout");
        mServiceMethodsMap.put(IPC.request.SET_BRIGHTNESS_LEVEL, "setBrightnessLevel");
        mServiceMethodsMap.put(IPC.request.GET_BRIGHTNESS_LEVEL, "getBrightnessLevel");
        mServiceMethodsMap.put(IPC.request.GET_DISPLAY_CUTOUT_HEIGHT, "getDisplayCutoutHeight");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_TOUCH_FEEDBACK_STATE, "listenToTouchFeedbackState");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_AUTO_BRIGHTNESS_STATE, "listenToAutoBrightnessState");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE, "listenToBrightnessLevelChange");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_SCREEN_TIMEOUT_CHANGE, "listenToScreenTimeoutChange");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_WALLPAPER_CHANGE, "listenToWallpaperChange");
        mServiceMethodsMap.put(IPC.request.REGISTER_FULLSCREEN_BACKGROUND_HANDLER, "registerFullscreenBackgroundHandler");
        mServiceMethodsMap.put(IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, "changeFullscreenBackgroundState");
        mServiceMethodsMap.put(IPC.request.LISTEN_TO_APP_ACTIVITY, "listenToAppActivity");
        mServiceMethodsMap.put(IPC.request.KEEP_SCREEN_ON, "keepScreenOn");
        mServiceMethodsMap.put(IPC.request.SET_STATUS_BAR_BACKGROUND_COLOR, "setStatusBarBackgroundColor");
        mServiceMethodsMap.put(IPC.request.SET_STATUS_BAR_STYLE, "setStatusBarStyle");

        // The parameter names are the keys callers use for arguments, listed in the same order as
        // the method's parameters.
        mNativeMethodParamNames.put("resetLiveWallpaper", new String[] {});
        mNativeMethodParamNames.put("isLiveWallpaperExists", new String[] {});
        mNativeMethodParamNames.put("setTouchFeedbackState", new String[] { "turnOn" });
        mNativeMethodParamNames.put("isTouchFeedbackEnabled", new String[] {});
        mNativeMethodParamNames.put("setAutoBrightnessState", new String[] { "enable" });
        mNativeMethodParamNames.put("getAutoBrightnessState", new String[] {});
        mNativeMethodParamNames.put("setScreenTimeout", new String[] { "timeout" });
        mNativeMethodParamNames.put("getScreenTimeout", new String[] {});
        mNativeMethodParamNames.put("setBrightnessLevel", new String[] { "level" });
        mNativeMethodParamNames.put("getBrightnessLevel", new String[] {});
        mNativeMethodParamNames.put("getDisplayCutoutHeight", new String[] {});
        mNativeMethodParamNames.put("listenToTouchFeedbackState", new String[] {});
        mNativeMethodParamNames.put("listenToAutoBrightnessState", new String[] {});
        mNativeMethodParamNames.put("listenToBrightnessLevelChange", new String[] {});
        mNativeMethodParamNames.put("listenToScreenTimeoutChange", new String[] {});
        mNativeMethodParamNames.put("listenToWallpaperChange", new String[] {});
        mNativeMethodParamNames.put("registerFullscreenBackgroundHandler", new String[] {});
        mNativeMethodParamNames.put("changeFullscreenBackgroundState", new String[] { "action", "backgroundData"});
        mNativeMethodParamNames.put("listenToAppActivity", new String[] {});
        mNativeMethodParamNames.put("keepScreenOn", new String[] { "enable" });
        mNativeMethodParamNames.put("setStatusBarBackgroundColor", new String[] { "color" });
        mNativeMethodParamNames.put("setStatusBarStyle", new String[] { "style" });

        // Primitive types are listed as boolean.class and int.class to match the declared
        // primitive parameters.
        mNativeMethodParamTypes.put("resetLiveWallpaper", new Class[] {});
        mNativeMethodParamTypes.put("isLiveWallpaperExists", new Class[] {});
        mNativeMethodParamTypes.put("setTouchFeedbackState", new Class[] { boolean.class });
        mNativeMethodParamTypes.put("isTouchFeedbackEnabled", new Class[] {});
        mNativeMethodParamTypes.put("setAutoBrightnessState", new Class[] { boolean.class });
        mNativeMethodParamTypes.put("getAutoBrightnessState", new Class[] {});
        mNativeMethodParamTypes.put("setScreenTimeout", new Class[] { int.class });
        mNativeMethodParamTypes.put("getScreenTimeout", new Class[] {});
        mNativeMethodParamTypes.put("setBrightnessLevel", new Class[] { int.class });
        mNativeMethodParamTypes.put("getBrightnessLevel", new Class[] {});
        mNativeMethodParamTypes.put("getDisplayCutoutHeight", new Class[] {});
        mNativeMethodParamTypes.put("listenToTouchFeedbackState", new Class[] {});
        mNativeMethodParamTypes.put("listenToAutoBrightnessState", new Class[] {});
        mNativeMethodParamTypes.put("listenToBrightnessLevelChange", new Class[] {});
        mNativeMethodParamTypes.put("listenToScreenTimeoutChange", new Class[] {});
        mNativeMethodParamTypes.put("listenToWallpaperChange", new Class[] {});
        mNativeMethodParamTypes.put("registerFullscreenBackgroundHandler", new Class[] {});
        mNativeMethodParamTypes.put("changeFullscreenBackgroundState", new Class[] { int.class, JSONObject.class });
        mNativeMethodParamTypes.put("listenToAppActivity", new Class[] {});
        mNativeMethodParamTypes.put("keepScreenOn", new Class[] { boolean.class });
        mNativeMethodParamTypes.put("setStatusBarBackgroundColor", new Class[] { String.class });
        mNativeMethodParamTypes.put("setStatusBarStyle", new Class[] { String.class });
    }

    @Override
    public void setServiceName() {
        // The name under which this service is registered with the framework.
        mServiceName = "display";
    }

    public Promise setStatusBarBackgroundColor(String color) {
        final Promise promise = new Promise();
        // The color string is passed to the delegate without parsing or validation.
        if (mDisplayDelegate != null) {
            mDisplayDelegate.setStatusBarColor(color);
            promise.succeed(null);
            return promise;
        } else {
            promise.fail("notSupported");
            return promise;
        }
    }

    public Promise setStatusBarStyle(String style) {
        final Promise promise = new Promise();
        if (mDisplayDelegate != null) {
            // The raw style string is converted with IPC.StatusBarStyle.fromRawValue before it
            // reaches the delegate.
            mDisplayDelegate.setStatusBarStyle(IPC.StatusBarStyle.fromRawValue(style));
            promise.succeed(null);
            return promise;
        } else {
            promise.fail("notSupported");
            return promise;
        }
    }

    public Promise setTouchFeedbackState(boolean turnOn) {
        Promise promise = new Promise();
        // On API 23 and above, writing system settings needs the user's grant, so without it this
        // fails at once instead of letting putInt throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(mContext)) {
            promise.fail(null);
            return promise;
        }
        try {
            final boolean result = Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    turnOn ? 1 : 0);
            // As with the other setters, putInt's boolean is passed through, so a false result
            // still resolves successfully.
            promise.succeed(result);
        } catch (Exception e) {
            LogUtil.logError(String.format("[Display] (setTouchFeedbackState) Exception: %s", e));
            promise.fail(null);
        }
        return promise;
    }
}
