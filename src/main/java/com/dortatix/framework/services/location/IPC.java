package com.dortatix.framework.services.location;

public class IPC
{
    public static class request
    {
        public static final Integer GET_LOCATION_STATE = 0;
        public static final Integer SET_LOCATION_STATE = GET_LOCATION_STATE + 1;
        public static final Integer GET_GPS_LOCK_STATUS = SET_LOCATION_STATE + 1;
        public static final Integer LISTEN_TO_LOCATION_STATE = GET_GPS_LOCK_STATUS + 1;
        public static final Integer GET_LOCATION = LISTEN_TO_LOCATION_STATE + 1;
    }
}
