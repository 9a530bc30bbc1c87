/*
 * Loads the framework's services by reflection in the declaration order of ServiceName, one after
 * another, and keeps a registry of loaded instances plus a status for each service.
 * initialize(Context) creates the singleton and starts the chain. Each service registers itself
 * through registerService while it initializes, and getService or serviceCall look it up there,
 * loading it on demand if it is absent. Each status change is pushed to the promises handed out by
 * monitor(), together with a snapshot of all statuses. The startup promise settles after every
 * link of the chain has settled, and a failed start does not stop the chain.
 */
package com.dortatix.framework.kernel;

import android.content.Context;

import com.dortatix.framework.services.Service;

import app.transfer.TransferTypes;
import app.bridge.Promise;
import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager implements IServiceRegisterHandler {

    /**
     * Passed to each loaded service through setContext before that service's initialize runs.
     */
    public final Context mContext;

    /**
     * Keyed by the name each service registers under (its mServiceName), which getService must
     * match exactly; the first instance registered for a name is kept.
     */
    public final ConcurrentHashMap<String, Service> mServicesMap = new ConcurrentHashMap<>();
    /**
     * Set by initialize(Context); while it is null, getService and getServiceMap return null.
     */
    public static ServiceManager mInstance;

    /**
     * Keyed by ServiceName constant names; each constant starts as PENDING_START and moves to
     * STARTING, then to STARTED or STOPPED.
     */
    public final ConcurrentHashMap<String, ServiceStatus> mServiceStatus = new ConcurrentHashMap<>();
    /**
     * Each promise returned by monitor() is kept here and receives every later change broadcast.
     */
    public final List<Promise> monitorPromises = new ArrayList<>();

    public ServiceManager(Context context) {
        mContext = context;
    }

    public static ServiceManager getInstance() {
        return mInstance;
    }

    /**
     * Returns the registered instance, or tries to load the service now; loading registers it only
     * under its own mServiceName, so the second lookup succeeds only when that equals name. Any
     * exception, including one from a null or empty name, yields null.
     */
    public static Service getService(String name) {
        try {
        if (getInstance() == null) {return null;}

        if (getInstance().mServicesMap.containsKey(name)) {
            return getInstance().mServicesMap.get(name);
        } else {
            getInstance().initializeService(name);
            return getInstance().mServicesMap.containsKey(name) ? getInstance().mServicesMap.get(name) : null;
        }
        } catch (Exception e) {
            return null;
        }
    }

    public static ConcurrentHashMap<String, Service> getServiceMap() {
        try {
            // Returns the live map, not a copy, so callers see later registrations.
            return getInstance() != null ? getInstance().mServicesMap : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A second call returns an already succeeded promise and ignores the new context. The instance
     * is stored before the chain starts, so getService already works while the services are still
     * starting.
     */
    public static Promise initialize(Context context) {
        if (mInstance != null) {
            return Promise.succeeded(true);
        }
        mInstance = new ServiceManager(context);

        return mInstance.initializeServices();
    }

    public Promise initialize() {
        return initializeServices();
    }

    /**
     * Null names or references are ignored, and a name already present keeps its first instance.
     */
    @Override
    public void registerService(String name, Service serviceReference) {

        if (name == null || serviceReference == null) {
            return;
        }

        if (!mServicesMap.containsKey(name)) {
            mServicesMap.put(name, serviceReference);
        }
    }

    /**
     * Sends the new monitor one "initial" event with the current statuses, then keeps it so
     * notifyMonitors reaches it; the broadcast goes out before the promise is stored, so earlier
     * monitors do not get this event.
     */
    public Promise monitor() {

        Promise monitor = new Promise();
        JSONObject data = new JSONObject();

        // Copied at this moment so the event carries the statuses as they are now rather than the
        // live map.
        HashMap<String, ServiceStatus> statuses = new HashMap<>(getInstance().mServiceStatus);

        try {

            data.put("name", "initial");
            data.put("status", statuses);

        } catch (JSONException exception) {
            LogUtil.logError("[ServiceManager] (monitor) Exception: " + exception);
        } finally {
            // Runs in finally, so the monitor still gets an event, possibly with fewer fields,
            // when a put fails.
            monitor.broadcast(data);
        }

        monitorPromises.add(monitor);

        return monitor;
    }

    private Promise initializeServices() {

        // The enum's declaration order is the start order.
        ServiceName[] serviceNames = ServiceName.values();

        for (ServiceName serviceName : serviceNames) {
            mServiceStatus.put(serviceName.name(), ServiceStatus.PENDING_START);
        }

        // The first service is started outside the loop; its success or its failure settles
        // promises, the head of the chain, so the later services start either way.
        Promise first = initializeService(serviceNames[0].name());
        mServiceStatus.put(serviceNames[0].name(), ServiceStatus.STARTING);
        Promise promises = new Promise();
        first.onSuccess(promises::succeed);
        first.onFailure(value -> markStopped(serviceNames[0].name()));
        first.onFailure(promises::succeed);

        // Each pass appends one link: when the current link succeeds, the next service starts, and
        // a new promise becomes the current link.
        for (int serviceIndex = 1; serviceIndex < serviceNames.length; serviceIndex++) {

            final int finalServiceIndex = serviceIndex;
            Promise.ChainedCallback startNext = new Promise.ChainedCallback() {

                @Override
                public Promise onTrigger(Object value) {

                    // Closes out the previous service: it moves to STARTED only if still STARTING,
                    // so a STOPPED set by a failure or by the transfer-type branch of
                    // initializeService stays. Example: Transfer is set to STARTING, then
                    // initializeService marks it STOPPED, and when ThirdPartyConfiguration starts
                    // the check fails and Transfer stays STOPPED.
                    if (mServiceStatus.get(serviceNames[finalServiceIndex - 1].name()) == ServiceStatus.STARTING) {
                        mServiceStatus.put(serviceNames[finalServiceIndex - 1].name(), ServiceStatus.STARTED);
                        notifyMonitors(serviceNames[finalServiceIndex - 1].name(), ServiceStatus.STARTED);
                    }

                    mServiceStatus.put(serviceNames[finalServiceIndex].name(), ServiceStatus.STARTING);
                    notifyMonitors(serviceNames[finalServiceIndex].name(), ServiceStatus.STARTING);

                    return initializeService(serviceNames[finalServiceIndex].name());
                }
            };

            // Chain the start of the next service onto the current promise
            synchronized (promises) {
                // The next link settles once this service's start settles, failed or not, so one
                // service that fails to start does not stop the ones after it.
                final Promise next = new Promise();
                Promise.ChainedCallback callback = new Promise.ChainedCallback() {
                    @Override
                    public Promise onTrigger(Object value) {
                        Promise started = startNext.onTrigger(value);
                        started.onSuccess(next::succeed);
                        started.onFailure(failure -> {
                            markStopped(serviceNames[finalServiceIndex].name());
                            next.succeed(failure);
                        });
                        return started;
                    }
                };
                // A link that already holds a success value is run at once with the first of those
                // values; otherwise the callback is queued on it.
                if (promises.successValues.isEmpty()) {
                    promises.chainedCallbacks.add(callback);
                } else {
                    callback.onTrigger(promises.successValues.get(0));
                }
                // The variable now names the new link, so the next pass and the final onSuccess
                // attach to it.
                promises = next;
            }
        }

        // No later link closes out the last service, so it is marked STARTED here once the whole
        // chain succeeds.
        final String last = serviceNames[serviceNames.length - 1].name();
        promises.onSuccess(value -> {
            if (mServiceStatus.get(last) == ServiceStatus.STARTING) {
                mServiceStatus.put(last, ServiceStatus.STARTED);
                notifyMonitors(last, ServiceStatus.STARTED);
            }
        });
        return promises;
    }

    // A service whose start failed is reported STOPPED, not STARTED.
    private void markStopped(String name) {
        mServiceStatus.put(name, ServiceStatus.STOPPED);
        notifyMonitors(name, ServiceStatus.STOPPED);
    }

    /**
     * Maps a name to its class. For example, "packageManager" becomes
     * "com.dortatix.framework.services.packagemanager.PackageManager". Status keys use the capitalized
     * form, which equals the ServiceName constant.
     */
    private Promise initializeService(String name) {

        // This section capitalizing the first letter of service name to locate and initialize it

        String retrievedName = name;
        // An empty name throws here, outside the try, so the exception reaches the caller.
        retrievedName = Character.toUpperCase(retrievedName.charAt(0)) + retrievedName.substring(1);
        String serviceName = retrievedName;
        name = "com.dortatix.framework.services." + serviceName.toLowerCase(Locale.ENGLISH) + "." + serviceName;

        try {

            // The service name is matched case-insensitively as a substring of the printed
            // SUPPORTED_TYPES array; a match is recorded as STOPPED and reported as success
            // without loading any class.
            if (Arrays.toString(TransferTypes.SUPPORTED_TYPES).toLowerCase(
                    Locale.ENGLISH).contains(serviceName.toLowerCase(Locale.ENGLISH))) {

                mServiceStatus.put(serviceName, ServiceStatus.STOPPED);
                notifyMonitors(serviceName, ServiceStatus.STOPPED);

                return Promise.succeeded(null);
            } else {

                // The class needs a public no-argument constructor and must extend Service; a
                // missing class, a failed cast or a throwing constructor lands in the catch as a
                // failed promise. Service.initialize registers the instance through
                // registerService on this manager.
                Service service = (Service) Class.forName(name).getConstructor().newInstance();
                service.setContext(mContext);
                return service.initialize(this);
            }

        } catch (Exception exception) {
            return Promise.failed(null);
        }
    }

    /**
     * Each event carries a fresh copy of all statuses along with the one change.
     */
    private void notifyMonitors(String serviceName, ServiceStatus status) {

        JSONObject data = new JSONObject();

        HashMap<String, ServiceStatus> statuses = new HashMap<>(getInstance().mServiceStatus);

        try {
            data.put("name", "change");
            data.put("status", statuses);
            data.put("service", serviceName);
            data.put("changedTo", status);
        } catch (JSONException exception) {
            LogUtil.logError("[ServiceManager] (notifyMonitors) Exception: " + exception);
        }

        for (Promise monitorPromise : monitorPromises) {
            monitorPromise.broadcast(data);
        }
    }

    public enum ServiceStatus {

        PENDING_START,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    public enum ServiceName {

        Configuration,
        Host,
        Logging,
        Device,
        PackageManager,
        Keystore,
        Auth,
        Diagnostics,
        JarvisRouter,
        Audio,
        Connectivity,
        Location,
        Sensor,
        Storage,
        Display,
        Power,
        Update,
        Guidance,
        Camera,
        HID,
        Notification,
        DataStore,
        Transfer,
        ThirdPartyConfiguration
    }

    /**
     * Loads the service on demand through getService; if none is found, the promise fails with a
     * fixed notSupported reply string instead of calling into a service.
     */
    public static Promise serviceCall(String serviceName, Integer commandId, String serviceArguments) {

        Service service = getService(serviceName);
        if (service != null) {
            return service.call(commandId, serviceArguments);
        }

        return Promise.failed("{serviceResponse:\"notSupported\"}");
    }
}
