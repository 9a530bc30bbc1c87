package com.dortatix.framework.services.camera;

import com.dortatix.framework.services.Service;

import app.bridge.Promise;

/**
 * Stands in ServiceName with no commands: it starts so the services after it start too.
 */
public class Camera extends Service {

    @Override
    public void setServiceName() {
        mServiceName = "camera";
    }

    @Override
    public void setServiceMethodsMap() {
    }

    @Override
    public Promise internalServiceInitialize() {
        return Promise.succeeded(null);
    }
}
