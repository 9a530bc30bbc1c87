package com.dortatix.mceiotraceagent.diagnostics;

import org.json.JSONObject;

/**
 * What a running test receives from its session (DiagnosticsProxy calls these).
 */
public interface DiagnosticsInterface {
    void onTestStart(JSONObject params);
    void onTestCancel();
    void onTestSkip();
    void onTestCancelBackKey();
}
