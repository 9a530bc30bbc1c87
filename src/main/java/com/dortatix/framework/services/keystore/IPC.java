package com.dortatix.framework.services.keystore;

public class IPC {
    public static class protocol {
        public static class request {
            // Wire code shared with the web app.
            public static Integer GET_KEYS_FOR_SERVICES = 0;
        }
    }
}
