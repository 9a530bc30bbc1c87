package com.dortatix.diagnostics;

/**
 * A Runnable for test code: run() calls mce_run() and hands anything it throws to the test's
 * throwable handler (which reports the test as CANCELED and finishes it). With a null handler the
 * throwable is only logged.
 */
public abstract class MCERunnable implements Runnable {
    private final DiagnosticsTestThrowableHandler mThrowableHandler;

    public MCERunnable(DiagnosticsTestThrowableHandler throwableHandler) {
        mThrowableHandler = throwableHandler;
    }

    public abstract void mce_run();

    @Override
    public final void run() {
        try {
            mce_run();
        } catch (Throwable throwable) {
            if (mThrowableHandler != null) {
                mThrowableHandler.handleThrowable(throwable);
            } else {
                app.logging.LogUtil.logError("[MCERunnable] (run) Throwable: " + throwable);
            }
        }
    }
}
