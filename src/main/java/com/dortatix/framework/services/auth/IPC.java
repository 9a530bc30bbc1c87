package com.dortatix.framework.services.auth;

public class IPC {
    public static class protocol {
        public static class request {
            // Wire code shared with the web app.
            public static Integer GET_AUTH_TOKEN = 0;
        }
    }
}
