package com.dortatix.mceiotraceagent.diagnostics;

/**
 * A handler DiagnosticsEvents runs for one of its session's events.
 */
public interface EventHandler {
    void onEvent(Object event);
}
