package com.dortatix.framework.kernel;

import com.dortatix.framework.services.Service;

/**
 * Takes each service as it initializes, so calls can reach it by name.
 */
public interface IServiceRegisterHandler {
    void registerService(String name, Service serviceReference);
}
