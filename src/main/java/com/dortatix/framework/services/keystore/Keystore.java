/*
 * Keystore service whose one registered method, getKeysForServices, fails at once with the string
 * deprecated, whatever it receives. Initialization resolves immediately.
 */
package com.dortatix.framework.services.keystore;

import com.dortatix.framework.services.Service;

import app.bridge.Promise;

import org.json.JSONArray;

public class Keystore extends Service {

    public Promise getKeysForServices(String domain, JSONArray services) {
        return Promise.failed("deprecated");
    }


    @Override
    public Promise internalServiceInitialize() {
        return Promise.succeeded(null);
    }

    @Override
    public void setServiceName() {
        mServiceName = "keystore";
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.GET_KEYS_FOR_SERVICES, "getKeysForServices");
        // Names and types follow the signature order: domain as String, services as JSONArray.
        mNativeMethodParamNames.put("getKeysForServices", new String[]{"domain","services"});
        mNativeMethodParamTypes.put("getKeysForServices", new Class[]{String.class, JSONArray.class});
    }
}
