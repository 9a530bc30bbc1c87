package com.dortatix.framework.services.diagnostics;

public class IPC
{
    public static class protocol
    {
        public static class request
        {
            public static final Integer RUN_DIAGNOSTICS_LIBRARY_TESTS = 0;
            public static final Integer REGISTER_DIAGNOSTICS_LIBRARY_TESTS_HANDLER = RUN_DIAGNOSTICS_LIBRARY_TESTS + 1;
        }
    }
}
