/*
 * A callback-based promise with three channels. The success and failure channels remember every
 * value passed to succeed or fail and replay those values to callbacks registered later. The
 * events channel remembers only the latest broadcast. Settling runs pending callbacks on the
 * calling thread while holding the promise's monitor, then drops them, so each callback registered
 * before settling runs once. all combines several promises, await and awaitValue block a thread
 * until settlement, and dispatch with addHandler form a separate handler list that keeps no
 * history.
 */
package app.bridge;

import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Promise {

    /**
     * These replay stores are read and written only under this promise's monitor. successValues
     * and failureValues grow by one with each succeed or fail call; lastEvent holds at most one
     * entry.
     */
    public final List<Object> successValues;
    public final List<Object> failureValues;
    public final List<Object> lastEvent;

    /**
     * Copy-on-write lists, so every loop over them sees a snapshot and never throws
     * ConcurrentModificationException, even if a callback registers another callback mid-loop.
     */
    public final List<ChainedCallback> chainedCallbacks;
    public final List<Callback> successCallbacks;
    public final List<Callback> failureCallbacks;
    public final List<Callback> eventCallbacks;
    public final List<Callback> handlers;


    public Promise() {
        this.successValues = new ArrayList<>();
        this.failureValues = new ArrayList<>();
        this.lastEvent = new ArrayList<>();

        this.chainedCallbacks = new CopyOnWriteArrayList<>();
        this.successCallbacks = new CopyOnWriteArrayList<>();
        this.failureCallbacks = new CopyOnWriteArrayList<>();
        this.eventCallbacks = new CopyOnWriteArrayList<>();
        this.handlers = new CopyOnWriteArrayList<>();
    }

    public static Promise failed(Object error) {
        Promise promiseInstance = new Promise();
        promiseInstance.fail(error);
        return promiseInstance;
    }

    public static Promise succeeded(Object value) {
        Promise promiseInstance = new Promise();
        promiseInstance.succeed(value);
        return promiseInstance;
    }

    // Succeeds with all values once every promise has succeeded; fails as soon as any fails.
    public static Promise all(Promise... promises) {
        Promise promise = new Promise();
        Holder<Integer> count = new Holder<>(0);
        // values keeps argument order, not completion order. Each result lands at its promise's
        // index, so all(a, b) yields [a's value, b's value] even when b succeeds first.
        Holder<Object[]> values = new Holder<>(new Object[promises.length]);

        // With no promises the loop never runs, so the returned promise never settles.
        for (int i = 0; i < promises.length; i++) {
            Promise current = promises[i];
            final int index = i;
            current.onSuccess(new Callback() {
                @Override
                public void onTrigger(Object value) {
                    // count doubles as the lock shared by every success callback, so successes
                    // arriving on different threads don't race. Example with two inputs: the first
                    // success moves count to 1; the second computes next == 2, succeeds with the
                    // array and returns without storing the count.
                    synchronized (count) {
                        values.value[index] = value;
                        int next = count.value + 1;

                        if (next == promises.length) {
                            promise.succeed(values.value);
                            return;
                        }
                        count.value = next;
                    }
                }
            });
            current.onFailure(new Callback() {
                @Override
                public void onTrigger(Object value) {
                    // The combined failure carries null rather than the input's error. Every
                    // failing input calls fail again, adding one more null to the failure values.
                    promise.fail(null);
                }
            });
        }
        return promise;
    }

    /**
     * Handlers run outside the lock, on the dispatching thread, over a snapshot of the list, so
     * handlers added meanwhile wait for the next dispatch. No param is stored, so later handlers
     * never see earlier ones.
     */
    public Promise dispatch(Object param) {
        List<Callback> currentHandlers;
        synchronized (this) {
            currentHandlers = handlers;
        }
        for (final Callback callback: currentHandlers) {
            callback.onTrigger(param);
        }
        return this;
    }

    public Promise addHandler(Callback callback) {
        synchronized (this) {
            handlers.add(callback);
            return this;
        }
    }

    // Blocks until this promise has succeeded or failed.
    public Promise await() {
        // The caller holds lock from before the helper thread starts until wait releases it. A
        // callback fired at once because the promise has already settled therefore blocks on lock
        // until the caller is waiting, so its notifyAll can't be missed.
        final Object lock = new Object();
        final Holder<Boolean> done = new Holder<>(false);

        synchronized (lock) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(new Callback() {
                        @Override
                        public void onTrigger(Object param) {
                            synchronized (lock) {
                                done.value = true;
                                lock.notifyAll();
                            }
                        }
                    });

                    onFailure(new Callback() {
                        @Override
                        public void onTrigger(Object param) {
                            synchronized (lock) {
                                done.value = true;
                                lock.notifyAll();
                            }
                        }
                    });
                }
            }).start();

            try {
                // The loop rechecks done after every wakeup, which covers spurious wakeups; done
                // is read and written only under lock.
                while (!done.value) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // On interrupt the method returns even though the promise may not have settled,
                // and the interrupt status stays cleared.
                LogUtil.logError("[Promise] (sync) Exception, failed to wait " + e);
            }

            return this;
        }
    }

    // Blocks until this promise settles and returns its success or failure value.
    public Object awaitValue() {
        final Object lock = new Object();
        final Holder<Boolean> done = new Holder<>(false);
        final Holder<Object> value = new Holder<>(null);

        synchronized (lock) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(new Callback() {
                        @Override
                        public void onTrigger(Object param) {
                            synchronized (lock) {
                                value.value = param;
                                done.value = true;
                                lock.notifyAll();
                            }
                        }
                    });

                    onFailure(new Callback() {
                        @Override
                        public void onTrigger(Object param) {
                            synchronized (lock) {
                                // Success and failure values both land in the same holder, so the
                                // return value alone can't tell which channel fired first.
                                value.value = param;
                                done.value = true;
                                lock.notifyAll();
                            }
                        }
                    });
                }
            }).start();

            try {
                while (!done.value) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                LogUtil.logError("[Promise] (sync) Exception, failed to wait " + e);
            }

            // If the wait was interrupted before settling, this is still null, which looks the
            // same as a promise settled with null.
            return value.value;
        }
    }

    /**
     * Replays every stored success value and then adds the callback, all under the monitor. A
     * concurrent succeed can't slip in between, so the callback neither misses nor repeats a
     * value.
     */
    public Promise onSuccess(Callback callback) {
        synchronized (this) {
            for (Object param: this.successValues) {
                callback.onTrigger(param);
            }
            this.successCallbacks.add(callback);
            return this;
        }
    }

    /**
     * Follows the same replay-then-register order as onSuccess. Event callbacks are never cleared,
     * so they hear every later broadcast.
     */
    public Promise onEvent(Callback callback) {
        synchronized (this) {
            for (Object param: this.lastEvent) {
                callback.onTrigger(param);
            }
            this.eventCallbacks.add(callback);
            return this;
        }
    }

    public Promise onFailure(Callback callback) {
        synchronized (this) {
            for (Object param: this.failureValues) {
                callback.onTrigger(param);
            }
            this.failureCallbacks.add(callback);
            return this;
        }
    }

    /**
     * Failure callbacks run once and are dropped. Success and chained callbacks are left in place,
     * so the same promise can fail and later succeed.
     */
    public Promise fail(Object param) {
        synchronized (this) {
            for (Callback callback: this.failureCallbacks) {
                callback.onTrigger(param);
            }

            this.failureCallbacks.clear();
            this.failureValues.add(param);
            return this;
        }
    }

    /**
     * Runs success callbacks and then chained callbacks, on the calling thread under the monitor,
     * before clearing both lists. The value is stored last, so callbacks registered afterwards
     * receive it by replay instead.
     */
    public Promise succeed(Object param) {
        synchronized (this) {
            for (Callback callback: this.successCallbacks) {
                callback.onTrigger(param);
            }

            // The promise each chained callback returns is ignored here.
            for (ChainedCallback chainedCallback: this.chainedCallbacks) {
                chainedCallback.onTrigger(param);
            }

            this.successCallbacks.clear();
            this.chainedCallbacks.clear();
            this.successValues.add(param);
            return this;
        }
    }

    /**
     * Builds {name, data}; org.json drops the data key when data is null.
     */
    public void emitEvent(String name, Object data) {
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            event.put("data", data);
            broadcast(event);
        } catch (JSONException e) {
            LogUtil.logError("[Promise] (event) JSONException " + e);
        }
    }

    // Notifies event listeners; only the latest event is kept for late listeners.
    public void broadcast(Object param) {
        // Unlike success and failure callbacks, event callbacks stay registered after each
        // broadcast.
        synchronized (this) {
            for (Callback callback: this.eventCallbacks) {
                callback.onTrigger(param);
            }
            lastEvent.clear();
            lastEvent.add(param);
        }
    }

    /**
     * Used raw throughout this class, so onTrigger receives plain Object values.
     */
    public interface Callback<T> {
        void onTrigger(T param);
    }

    public interface ChainedCallback {
        Promise onTrigger(Object param);
    }

}
