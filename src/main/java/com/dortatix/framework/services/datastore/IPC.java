package com.dortatix.framework.services.datastore;

public class IPC {
    public static class protocol {
        public static class request {
            // Wire codes shared with the web app, numbered in registration order.
            public static Integer GetDBKeyValue = 0;
            public static Integer SetDBKeyValue = 1;
        }
    }
}
