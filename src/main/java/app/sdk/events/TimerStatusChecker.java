/*
 * Reports whether any timer is alive by querying services from ServiceManager under lowercased
 * names: logging first, then auth.
 */
package app.sdk.events;

import android.content.Context;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.logging.Logging;

import java.util.Locale;

public class TimerStatusChecker {
    public Context context = null;

    public TimerStatusChecker(final Context context) {
        this.context = context;
    }

    public boolean isTimerRunning() {
        boolean running;

        Logging logger = (Logging) ServiceManager.getService("Logging".toLowerCase(Locale.US));
        running = logger != null && logger.isTimersAlive();
        // Auth is only looked up when logging is missing or has no live timers; a missing service
        // counts as not running.
        if (!running) {
            Auth authProvider = (Auth) ServiceManager.getService("Auth".toLowerCase(Locale.US));
            running = authProvider != null && authProvider.isTimerAlive();
        }
        return running;
    }
}
