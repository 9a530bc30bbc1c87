package com.dortatix.diagnostics;

/**
 * Receives what a test's code throws (TestLibraryActivity reports the test and finishes it).
 */
public interface DiagnosticsTestThrowableHandler {
    void handleThrowable(Throwable throwable);
}
