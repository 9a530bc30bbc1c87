/*
 * Runnable whose input and output fields are set by the caller for run to read.
 */
package app.task;

import org.json.JSONObject;

public abstract class PendingAction implements Runnable {
    public JSONObject input;
    public JSONObject output = null;

    @Override
    public abstract void run();
}
