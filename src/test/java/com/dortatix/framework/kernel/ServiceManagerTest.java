package com.dortatix.framework.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager.ServiceName;
import com.dortatix.framework.kernel.ServiceManager.ServiceStatus;
import com.dortatix.framework.services.Service;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @Test
    public void servicesStartInServiceNameOrderAndReportToMonitor() {
        Kernel.mInstance = null;
        ServiceManager manager = new ServiceManager(RuntimeEnvironment.getApplication());
        ServiceManager.mInstance = manager;
        List<String> starting = new ArrayList<>();
        Promise monitor = manager.monitor();
        monitor.onEvent(value -> {
            JSONObject event = (JSONObject) value;
            if ("change".equals(event.optString("name")) && event.opt("changedTo") == ServiceStatus.STARTING) {
                starting.add(event.optString("service"));
            }
        });

        Framework.await(manager.initialize());

        List<String> expected = new ArrayList<>();
        for (ServiceName name : ServiceName.values()) {
            expected.add(name.name());
        }
        // The first service is started directly, with no STARTING notice.
        assertEquals(expected.subList(1, expected.size()), starting);
        for (ServiceName name : ServiceName.values()) {
            ServiceStatus status = manager.mServiceStatus.get(name.name());
            boolean hasClass = true;
            try {
                Class.forName("com.dortatix.framework.services." + name.name().toLowerCase(Locale.ENGLISH) + "." + name.name());
            } catch (ClassNotFoundException e) {
                hasClass = false;
            }
            assertTrue(name + " " + status, status == ServiceStatus.STARTED || status == ServiceStatus.STOPPED);
            if (!hasClass) {
                assertEquals(name.name(), ServiceStatus.STOPPED, status);
            }
        }
        assertEquals(ServiceStatus.STARTED, manager.mServiceStatus.get("Configuration"));
        assertEquals(ServiceStatus.STARTED, manager.mServiceStatus.get("Auth"));
        // TransferTypes.SUPPORTED_TYPES is the program's own skip list.
        assertEquals(ServiceStatus.STOPPED, manager.mServiceStatus.get("Transfer"));
    }

    @Test
    public void unknownServiceIsNotSupportedAndUnknownCommandFails() throws Exception {
        Framework.start();
        Framework.Settled unknownService = Framework.call("noSuchService", 0, "{}");
        assertFalse(unknownService.succeeded);
        assertEquals("notSupported", unknownService.response());
        // Host defines GET_PATH (3) but maps no method to it.
        assertFalse(Framework.call("host", 3, "{}").succeeded);
    }

    @Test
    public void callerNotificationReachesTheRunningCall() throws Exception {
        Framework.start();
        // display LISTEN_TO_SCREEN_TIMEOUT_CHANGE runs until the caller sends "stop".
        Promise call = ServiceManager.serviceCall("display", 14, "{}");
        Service display = ServiceManager.getService("display");
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (display.mPromiseContextMap.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        call.dispatch(new JSONObject("{\"notification\":{\"name\":\"stop\"}}"));
        assertTrue(Framework.await(call).succeeded);
    }

    @Test
    public void aSecondStartSettlesOnlyOnceTheFirstHasStarted() {
        Framework.reset();
        Promise first = Kernel.initialize(RuntimeEnvironment.getApplication(), null);
        boolean[] started = {false, false};
        first.onSuccess(value -> started[0] = true);
        Promise second = Kernel.initialize(RuntimeEnvironment.getApplication(), null);
        second.onSuccess(value -> started[1] = started[0]);
        assertTrue(Framework.await(second).succeeded);
        assertTrue(started[1]);
    }
}
