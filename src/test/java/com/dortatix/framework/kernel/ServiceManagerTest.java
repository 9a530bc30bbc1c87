package com.dortatix.framework.kernel;

import static org.junit.Assert.assertEquals;

import com.dortatix.testing.Framework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @Test
    public void bootStartsConfigurationAndHost() throws Exception {
        ServiceManager manager = Framework.start();
        assertEquals(ServiceManager.ServiceStatus.STARTED, manager.mServiceStatus.get("Configuration"));
        assertEquals(ServiceManager.ServiceStatus.STARTED, manager.mServiceStatus.get("Host"));
    }
}
