package com.dortatix.framework.services.audio;

public class IPC
{
    public static class protocol
    {
        public static class request
        {
            public static final Integer PLAY_TONE_EARPIECE = 0;
            public static final Integer GET_DEVICE_VOLUME_BY_LEVEL = PLAY_TONE_EARPIECE + 1;
            public static final Integer GET_DEVICE_VOLUME_BY_PERCENT = GET_DEVICE_VOLUME_BY_LEVEL + 1;
            public static final Integer SET_DEVICE_VOLUME_BY_LEVEL = GET_DEVICE_VOLUME_BY_PERCENT + 1;
            public static final Integer SET_DEVICE_VOLUME_BY_PERCENT = SET_DEVICE_VOLUME_BY_LEVEL + 1;
            public static final Integer PLAY_TONE_LOUDSPEAKER = SET_DEVICE_VOLUME_BY_PERCENT + 1;
            public static final Integer IS_HEADPHONES_CONNECTED = PLAY_TONE_LOUDSPEAKER + 1;
            public static final Integer LISTEN_TO_HEADPHONE_STATE = IS_HEADPHONES_CONNECTED + 1;
            public static final Integer IS_SILENT_SWITCH_ON = LISTEN_TO_HEADPHONE_STATE + 1;
            public static final Integer IS_VIBRATOR_AVAILABLE = IS_SILENT_SWITCH_ON + 1;
            public static final Integer GET_RINGER_MODE = IS_VIBRATOR_AVAILABLE + 1;
            public static final Integer GET_MICROPHONE_LOCATION = GET_RINGER_MODE + 1;
        }
    }
}
