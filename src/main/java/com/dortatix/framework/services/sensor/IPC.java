package com.dortatix.framework.services.sensor;

public class IPC
{
    public static class request
    {
        public static final Integer IS_PEN_EXISTS = 0;
        public static final Integer IS_FINGERPRINT_WORKING = IS_PEN_EXISTS + 1;
        public static final Integer GET_BAROMETER_DATA = IS_FINGERPRINT_WORKING + 1;
        public static final Integer GET_PROXIMITY_DATA = GET_BAROMETER_DATA + 1;
        public static final Integer GET_LIGHT_DATA = GET_PROXIMITY_DATA + 1;
        public static final Integer GET_MAGNETOMETER_DATA = GET_LIGHT_DATA + 1;
        public static final Integer GET_HEART_RATE_DATA = GET_MAGNETOMETER_DATA + 1;
        public static final Integer GET_ACCELEROMETER_DATA = GET_HEART_RATE_DATA + 1;
        public static final Integer GET_GYROSCOPE_DATA = GET_ACCELEROMETER_DATA + 1;
    }
}
