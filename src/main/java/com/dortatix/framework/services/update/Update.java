package com.dortatix.framework.services.update;

import com.dortatix.framework.services.Service;

import app.bridge.Promise;

/**
 * Stands in ServiceName with no commands: it starts so the services after it start too.
 */
public class Update extends Service {

    @Override
    public void setServiceName() {
        mServiceName = "update";
    }

    @Override
    public void setServiceMethodsMap() {
    }

    @Override
    public Promise internalServiceInitialize() {
        return Promise.succeeded(null);
    }
}
