package com.dortatix.framework.services.connectivity;

import com.dortatix.framework.services.Service;

import app.bridge.Promise;

/**
 * Stands in ServiceName with no commands: it starts so the services after it start too.
 */
public class Connectivity extends Service {

    @Override
    public void setServiceName() {
        mServiceName = "connectivity";
    }

    @Override
    public void setServiceMethodsMap() {
    }

    @Override
    public Promise internalServiceInitialize() {
        return Promise.succeeded(null);
    }
}
