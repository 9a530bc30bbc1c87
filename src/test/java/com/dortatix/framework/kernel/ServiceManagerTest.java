package com.dortatix.framework.kernel;

import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    @Test
    public void appStarts() {
        assertNotNull(RuntimeEnvironment.getApplication());
    }
}
