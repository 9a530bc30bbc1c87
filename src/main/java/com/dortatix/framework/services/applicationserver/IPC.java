package com.dortatix.framework.services.applicationserver;

public class IPC {
    public static class protocol {
        public static class request {
            // Wire code shared with the web app.
            public static Integer GET_BASE_PATH = 0;
        }
    }
}
