/*
 * Base for services whose methods are called by numeric command with JSON arguments and answered
 * asynchronously through promises. initialize lets the subclass fill its name and command maps,
 * registers the instance, runs internalServiceInitialize and, once that succeeds, starts a looper
 * thread holding mRequestHandler. call() packs a request into a Message whose replyTo points at a
 * main-thread handler, waits until mRequestHandler exists and sends it. The request thread hands
 * each call to mCallsExecutor, where callServiceMethod finds the method by reflection and fills
 * its parameters from the JSON. Events and results of the service-side promise come back as
 * "event", "done" or "error" messages that settle the caller's promise, while values the caller
 * sends back travel as notifications keyed by the same context id.
 */
package com.dortatix.framework.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortatix.framework.kernel.IServiceRegisterHandler;

import app.bridge.Promise;
import app.logging.LogUtil;
import app.util.json.params.ParamConverter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class Service {

    /**
     * Set by setContext; the manager sets it before initialize.
     */
    public Context mContext;
    /**
     * Created on the request thread only after internalServiceInitialize succeeds; until then
     * call() blocks waiting for it.
     */
    public Handler mRequestHandler;
    /**
     * Guards the hand-off of mRequestHandler from the request thread to waiting callers.
     */
    public final Object mRequestHandlerWaitLock = new Object();
    /**
     * Filled by the subclass's setServiceName and used as the registry key.
     */
    public String mServiceName;

    /**
     * Runs each service method off the request thread.
     */
    public ThreadPoolExecutor mCallsExecutor;

    /**
     * Command id to public method name, filled by setServiceMethodsMap.
     */
    public final HashMap<Integer, String> mServiceMethodsMap = new HashMap<>();
    /**
     * Per method name, the JSON keys read for its parameters, in order.
     */
    public final HashMap<String, String[]> mNativeMethodParamNames = new HashMap<>();
    /**
     * Per method name, the parameter types passed to getMethod and to ParamConverter.
     */
    public final HashMap<String, Class[]> mNativeMethodParamTypes = new HashMap<>();

    /**
     * Counter for context ids, one per call(); the id ties replies and notifications to one
     * request.
     */
    public int mRequestContext = 0;
    /**
     * Context id to the in-flight promise returned by the service method; an entry lives from when
     * the method returns until that promise succeeds or fails, and is used to route notifications
     * from the caller.
     */
    public final HashMap<Integer, Promise> mPromiseContextMap = new HashMap<>();

    /**
     * Returns the promise from the invoked method, or a new promise already failed with null when
     * the command is -1, has no method, or reflection or the method throws.
     */
    private Promise callServiceMethod(Integer command, JSONObject arguments) {

        Promise result = null;
        if (!isValidCommand(command)) {
            result = new Promise();
        } else {

            String methodName = mServiceMethodsMap.get(command);
            String[] paramNames = mNativeMethodParamNames.get(methodName);
            Class[] paramTypes = mNativeMethodParamTypes.get(methodName);

            if (methodName != null) {

                try {

                    // getMethod finds only public methods whose parameter types exactly match the
                    // registered array, in the same order.
                    Method serviceMethod = getClass().getMethod(methodName, paramTypes);
                    serviceMethod.setAccessible(true);

                    // cursor counts non-empty names, and values and types are indexed by it, so
                    // paramTypes[k] is the type for the k-th non-empty name. Example: names
                    // {"path", "", "mode"} fill parameters[0] from "path" with paramTypes[0] and
                    // parameters[1] from "mode" with paramTypes[1], then the array is trimmed to
                    // length 2.
                    short cursor = 0;
                    Object[] parameters = null;

                    if (paramNames != null) {

                        parameters = new Object[paramNames.length];

                        for (String paramName : paramNames) {
                            if (!paramName.isEmpty()) {


                                parameters[cursor] = ParamConverter.getTypedValue(paramTypes[cursor], arguments, paramName);
                                cursor += 1;
                            }
                        }
                        parameters = Arrays.copyOf(parameters, cursor);
                    }

                    // With no names, parameters stays null, which invoke accepts for a method with
                    // no parameters. A method that returns something other than a Promise fails
                    // the cast and takes the catch path; one that returns null is passed through.
                    return (Promise) serviceMethod.invoke(this, parameters);

                } catch (Exception exception) {
                    // The cause is logged when present, which for an exception thrown inside the
                    // invoked method is that method's own exception.
                    LogUtil.logError("[Service] Failed to call method: \"" + methodName + "\" in \""
                            + getClass().getSimpleName() + "\" service ,Exception: " + (exception.getCause() != null ? exception.getCause().toString() : exception));
                }

            }

            result = new Promise();
        }

        // Reached only when no promise came back from the method.
        result.fail(null);
        return result;
    }

    /**
     * Only -1 is rejected; any other id is looked up in mServiceMethodsMap.
     */
    public static boolean isValidCommand(Integer commandId) {
        return commandId != -1;
    }

    /**
     * Returns at once with an unsettled promise, which settles later on the main thread when the
     * request thread replies.
     */
    public Promise call(final Integer command, final String args) {

        final Promise promise = new Promise();
        try {
            Message message = new Message();
            final Bundle bundle = new Bundle();

            // The id is fixed before sending, so the request and later notifications for it carry
            // the same value.
            final int contextId = mRequestContext + 1;
            mRequestContext = contextId;

            // Replies arrive on the main looper: "done" succeeds the promise, "error" fails it and
            // "event" broadcasts, each with the JSON text {"serviceResponse": ...}; other types
            // are ignored.
            message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    Bundle data = msg.getData();

                    String messageStatus, messageData;
                    messageStatus = data.getString("type");

                    if ("done".equals(messageStatus)) {
                        messageData = data.getString("result");
                        promise.succeed(messageData);
                    } else if ("error".equals(messageStatus)) {
                        messageData = data.getString("result");
                        promise.fail(messageData);
                    } else if ("event".equals(messageStatus)) {
                        messageData = data.getString("result");
                        promise.broadcast(messageData);
                    }
                }
            });

            bundle.putInt("serviceCommand", command);
            bundle.putInt("serviceCommandContext", contextId);
            bundle.putString("serviceArguments", args);

            message.setData(bundle);

            // Blocks this thread until the request thread has created mRequestHandler, and the
            // while loop re-checks after each wake-up. If the wait is interrupted, the catch logs
            // it and the request is not sent, so this method leaves the returned promise
            // unsettled.
            synchronized (mRequestHandlerWaitLock) {
                while (mRequestHandler == null) {
                    mRequestHandlerWaitLock.wait();
                }
            }

            mRequestHandler.sendMessage(message);

            // A value handled here is sent back with the same context id as a serviceNotification;
            // the value must be a JSONObject, and the request thread dispatches it to the
            // service-side promise if that call is still in flight.
            promise.addHandler(new Promise.Callback() {

                @Override
                public void onTrigger(Object value) {

                    Message mgs = new Message();
                    Bundle args = new Bundle();

                    args.putInt("serviceCommandContext", contextId);
                    args.putString("serviceNotification", ((JSONObject) value).toString());

                    mgs.setData(args);

                    mRequestHandler.sendMessage(mgs);
                }
            });

        } catch (Exception exception) {
            LogUtil.logError("[Service] Exception (call): " + exception);
        }

        return promise;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public abstract void setServiceName();

    public abstract void setServiceMethodsMap();

    /**
     * Order matters: the subclass fills its name and command maps first, so registerService gets a
     * set name, and registration comes before internalServiceInitialize, so the instance is in the
     * registry even if that step fails.
     */
    public Promise initialize(IServiceRegisterHandler serviceRegisterer) {

        setServiceName();
        setServiceMethodsMap();

        serviceRegisterer.registerService(mServiceName, this);

        int cores = Runtime.getRuntime().availableProcessors();
        // A fixed pool of twice the processor count with an unbounded queue: with 4 cores, 8 calls
        // run at once and the rest wait. Core size equals maximum size, so the 60-second
        // keep-alive does not shrink the pool.
        mCallsExecutor = new ThreadPoolExecutor(cores * 2, cores * 2, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        Promise promise = internalServiceInitialize();

        // The request thread is started only when internal initialization succeeds.
        promise.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object value) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Gives this new thread a looper; the Handler below is created without a
                        // Looper argument, so it binds to this one.
                        Looper.prepare();

                        synchronized (mRequestHandlerWaitLock) {

                            mRequestHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    try {
                                        Bundle data = msg.getData();

                                        // getInt yields 0 for a missing key, so a notification
                                        // message reads command 0 here and is diverted by the
                                        // serviceNotification check before the command is used.
                                        final Integer command = data.getInt("serviceCommand");
                                        final Integer contextId = data.getInt("serviceCommandContext");
                                        final String args = data.getString("serviceArguments");

                                        String notification = data.getString("serviceNotification");
                                        // A notification is a follow-up for an existing call, not
                                        // a new call; if the call has already finished, its entry
                                        // is gone and the value is dropped.
                                        if (notification != null) {
                                            Promise promised;
                                            synchronized (mPromiseContextMap) {
                                                promised = mPromiseContextMap.get(contextId);
                                            }
                                            if (promised != null)
                                                promised.dispatch(new JSONObject(notification));

                                            return true;
                                        }

                                        // A missing or malformed argument string throws here and
                                        // falls into the ignored catch, so no reply is sent for
                                        // that request.
                                        final JSONObject argumentsObj = new JSONObject(args);
                                        final Messenger replyTo = msg.replyTo;

                                        // The method runs on the executor, so a slow call does not
                                        // keep the request thread from handling other requests or
                                        // notifications.
                                        mCallsExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                Promise serviceCallPromise = callServiceMethod(command, argumentsObj);
                                                // A method that returned null gets no map entry and
                                                // no reply.
                                                if (serviceCallPromise != null) {
                                                    synchronized (mPromiseContextMap) {
                                                        // Stored before the callbacks are attached, so
                                                        // notifications can reach the promise while the call
                                                        // runs.
                                                        mPromiseContextMap.put(contextId, serviceCallPromise);
                                                    }
                                                    // Events keep the map entry because more may follow;
                                                    // each event becomes one "event" reply.
                                                    serviceCallPromise.onEvent(new Promise.Callback() {

                                                        @Override
                                                        public void onTrigger(Object resultData) {
                                                            Message returnMsg = Message.obtain();
                                                            Bundle args = returnMsg.getData();
                                                            args.putString("type", "event");
                                                            JSONObject result = new JSONObject();

                                                            try {
                                                                // A null value is sent as an empty string.
                                                                result.put("serviceResponse", (resultData != null ? resultData : ""));
                                                            } catch (Exception exception) {
                                                                LogUtil.logError("[Service] (onEvent) failed to add data to JSON " + exception);
                                                            }
                                                            args.putString("result", result.toString());
                                                            returnMsg.setData(args);

                                                            try {
                                                                // A failed send is dropped without a log entry.
                                                                replyTo.send(returnMsg);
                                                            } catch (RemoteException ignored) {
                                                            }
                                                        }
                                                    });
                                                    serviceCallPromise.onSuccess(new Promise.Callback() {

                                                        @Override
                                                        public void onTrigger(Object resultData) {
                                                            // The finished call is removed first, so later
                                                            // notifications for its id are dropped.
                                                            synchronized (mPromiseContextMap) {
                                                                mPromiseContextMap.remove(contextId);
                                                            }
                                                            Message returnMsg = Message.obtain();
                                                            Bundle args = returnMsg.getData();
                                                            args.putString("type", "done");
                                                            JSONObject result = new JSONObject();
                                                            try {
                                                                result.put("serviceResponse", (resultData != null ? resultData : ""));
                                                            } catch (Exception exception) {
                                                                LogUtil.logError("[Service] (onDone) failed to add data to JSON " + exception);
                                                            }
                                                            args.putString("result", result.toString());

                                                            returnMsg.setData(args);
                                                            try {
                                                                replyTo.send(returnMsg);
                                                            } catch (RemoteException ignored) {
                                                            }
                                                        }
                                                    });
                                                    serviceCallPromise.onFailure(new Promise.Callback() {

                                                        @Override
                                                        public void onTrigger(Object resultData) {
                                                            // Failure clears the entry the same way and replies
                                                            // with type "error".
                                                            synchronized (mPromiseContextMap) {
                                                                mPromiseContextMap.remove(contextId);
                                                            }
                                                            Message returnMsg = Message.obtain();
                                                            Bundle args = returnMsg.getData();
                                                            args.putString("type", "error");
                                                            JSONObject result = new JSONObject();
                                                            try {
                                                                result.put("serviceResponse", (resultData != null ? resultData : ""));
                                                            } catch (Exception exception) {
                                                                LogUtil.logError("[Service] (onFail) failed to add data to JSON " + exception);
                                                            }
                                                            args.putString("result", result.toString());
                                                            returnMsg.setData(args);
                                                            try {
                                                                replyTo.send(returnMsg);
                                                            } catch (RemoteException ignored) {
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } catch (Exception ignored) {
                                    }
                                    return true;
                                }
                            });
                            // Wakes every call() waiting for the handler. The handler is assigned
                            // under the same lock, so the waiters see it.
                            mRequestHandlerWaitLock.notifyAll();
                        }

                        // Runs this thread's message loop, keeping the thread alive to handle
                        // requests for as long as the looper runs.
                        Looper.loop();
                    }
                }).start();
            }
        });

        return promise;
    }

    /**
     * The default setup succeeds at once; an override whose promise fails leaves mRequestHandler
     * unset, so later call() invocations stay blocked waiting for it.
     */
    public Promise internalServiceInitialize() {
        return Promise.succeeded(null);
    }

    /**
     * The manager calls this before initialize.
     */
    public void setContext(Context context) {
        mContext = context;
    }
}
