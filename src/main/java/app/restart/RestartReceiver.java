/*
 * Relaunches an activity whose class name arrives in the "Activity" extra of the broadcast. It
 * loads the class by name, waits one second, then starts it from the context given at construction
 * as a new task kept out of the recents list. A missing class or a failed start is only logged.
 */
package app.restart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtil;

public class RestartReceiver extends BroadcastReceiver {
    public final Context context;

    public RestartReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String className = intent.getStringExtra("Activity");
        Class<?> destinationClass = null;

        try {
            destinationClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtil.logDebugAlt("[mceFramework] Exception (initRestartBroadcast): " + e);
        }
        if (destinationClass != null) {
            try {
                // The sleep blocks inside onReceive, so handling each broadcast takes at least one
                // second.
                Thread.sleep(1000);
                Intent i = new Intent(this.context, destinationClass);
                i.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                );

                this.context.startActivity(i);

            } catch (Exception e) {
                LogUtil.logDebugAlt("[mceFramework] Exception (initRestartBroadcast): " + e);
            }
        }
    }
}
