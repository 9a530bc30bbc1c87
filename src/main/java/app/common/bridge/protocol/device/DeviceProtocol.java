package app.common.bridge.protocol.device;

/**
 * Command ids of the "device" service, shared with the web app. Numbered in the order Device
 * registers them.
 */
public class DeviceProtocol
{
    public static final Integer getHandleRequest = 0;

    public static class Execute
    {
        public static final Integer executeRequest = getHandleRequest + 1;
    }

    public static class Info
    {
        public static final Integer getDeviceInfoRequest = Execute.executeRequest + 1;
    }

    public static class Settings
    {
        public static final Integer getSettingsRequest = Info.getDeviceInfoRequest + 1;
        public static final Integer setSettingsRequest = getSettingsRequest + 1;
    }

    public static final Integer handleBackButtonBehaviorRequest = Settings.setSettingsRequest + 1;
}
