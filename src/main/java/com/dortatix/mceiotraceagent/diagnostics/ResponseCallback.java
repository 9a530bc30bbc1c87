package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

/**
 * Receives the answer to a question sent through DiagnosticsProxy (on a background thread).
 */
public interface ResponseCallback {
    void onResponse(JSONObject response);
}
