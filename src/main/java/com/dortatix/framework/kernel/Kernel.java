package com.dortatix.framework.kernel;

import android.content.Context;

import app.bridge.Promise;

public class Kernel {
    public Context mContext;

    public static Kernel mInstance;

    // The promise of the call that is starting the framework; later calls settle with it.
    private static Promise mStarted;

    public Kernel() {

    }
    public Kernel(Context ctx) {
        mContext = ctx;
    }

    public static Promise initialize (final Context ctx, final Promise installAgentPromise) {
        final Promise promise = new Promise();

        // mInstance is set before installation finishes, so a second call meanwhile waits for the
        // first one's promise.
        if(mInstance == null) {
            mInstance = new Kernel(ctx);
            mStarted = promise;

            InstallAgent.initialize(ctx).onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger (Object issue) {
                    // installAgentPromise may be null. It fires before ServiceManager starts,
                    // while the returned promise waits for both.
                    if (installAgentPromise != null)
                        installAgentPromise.succeed(null);

                    ServiceManager.initialize(ctx).onSuccess(new Promise.Callback() {
                        @Override
                        public void onTrigger (Object issue) {
                            promise.succeed(null);
                        }
                    });
                }
            });
        }
        else {
            mStarted.onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger (Object issue) {
                    promise.succeed(null);
                }
            });
        }

        return promise;
    }

    public Kernel getInstance() {
        return mInstance;
    }
}
