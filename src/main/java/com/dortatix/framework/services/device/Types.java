package com.dortatix.framework.services.device;

public class Types {

    //error code
    public enum ErrorCode {
        /**
         * continueOnDevice is set once a screen has been opened on the device.
         */
        success,
        generalError,
        notSupported,
        continueOnDevice,
        missingPermissions
    }
}
