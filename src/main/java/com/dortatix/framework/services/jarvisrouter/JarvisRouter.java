/*
 * Router service: executeRequest passes a service name, a numeric method code and a JSON string to
 * ServiceManager.serviceCall and returns that promise unchanged. It registers no request codes and
 * initializes at once.
 */
package com.dortatix.framework.services.jarvisrouter;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;

import app.bridge.Promise;

public class JarvisRouter extends Service {

    public Promise executeRequest(String service, Integer method, String jsonDataStr) {
        return ServiceManager.serviceCall(service, method, jsonDataStr);
    }

    @Override
    public Promise internalServiceInitialize() {
        return Promise.succeeded(null);
    }

    @Override
    public void setServiceName() {
        mServiceName = "jarvisRouter";
    }

    @Override
    public void setServiceMethodsMap() {
        // Nothing to register for this service
    }
}
