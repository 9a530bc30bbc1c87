package com.dortatix.framework.services.thirdpartyconfiguration;

public class IPC {
    public static class protocol {
        public static class request {
            /**
             * Wire codes shared with the page, numbered in registration order.
             */
            public static Integer GET_STORES = 0;
            public static Integer FEATURE_ENABLED = 1;
        }
    }
}
