package com.dortatix.framework.services.hid;

public class IPC
{
    public static class request
    {
        public static final Integer GET_AVAILABLE_PHYSICAL_KEYS = 0;
        public static final Integer LISTEN_TO_KEY_PRESS = GET_AVAILABLE_PHYSICAL_KEYS + 1;
    }
}
