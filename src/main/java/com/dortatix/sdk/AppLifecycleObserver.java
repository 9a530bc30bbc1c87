package com.dortatix.sdk;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.logging.Logging;

import app.sdk.events.TimerStatusChecker;

/**
 * Follows the whole app (ProcessLifecycleOwner): starts the Auth and Logging timers when the app
 * comes to the foreground and none runs, cancels them when it goes to the background.
 */
public class AppLifecycleObserver implements LifecycleEventObserver {
    public final TimerStatusChecker timerStatusChecker;

    public AppLifecycleObserver(TimerStatusChecker timerStatusChecker) {
        this.timerStatusChecker = timerStatusChecker;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        boolean start = event == Lifecycle.Event.ON_START && !timerStatusChecker.isTimerRunning();
        boolean stop = event == Lifecycle.Event.ON_STOP && timerStatusChecker.isTimerRunning();
        if (!start && !stop) {
            return;
        }
        Auth auth = (Auth) ServiceManager.getService("auth");
        Logging logging = (Logging) ServiceManager.getService("logging");
        if (auth != null) {
            if (start) auth.initTimerTask(); else auth.cancelTimerTask();
        }
        if (logging != null) {
            if (start) logging.initTimers(); else logging.cancelTimers();
        }
    }
}
