package com.dortatix.framework.services;

import static org.junit.Assert.assertEquals;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainServicesTest {

    @Test
    public void connectivityUpdateAndCameraStartInTheChain() {
        Framework.start();

        for (String name : new String[]{"Connectivity", "Update", "Camera"}) {
            assertEquals(name, ServiceManager.ServiceStatus.STARTED, ServiceManager.getInstance().mServiceStatus.get(name));
            assertEquals(name.toLowerCase(), ServiceManager.getService(name.toLowerCase()).getServiceName());
        }
    }
}
