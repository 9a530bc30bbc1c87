package com.dortatix.framework.services.configuration;

public class IPC {
    public static class protocol {
        public static class request {
            // Wire codes shared with the web app, numbered in registration order.
            public static Integer GET_VALUE = 0;
            public static Integer SET_VALUE = 1;
            public static Integer SYNC = 2;
            public static Integer GET_STORE = 3;
        }
    }
}
