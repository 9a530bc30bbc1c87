package com.dortatix.framework.services.notification;

public class IPC {
    public static class protocol {
        public static class request {
            /**
             * Wire codes shared with the page, numbered in registration order.
             */
            public static Integer SEND_NOTIFICATION = 0;
        }
    }
}
