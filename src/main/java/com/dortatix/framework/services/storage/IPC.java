package com.dortatix.framework.services.storage;

public class IPC
{
    public static class request
    {
        public static final Integer GET_STORAGE_CONTENT_LIST = 0;
        public static final Integer GET_LAST_USED_APPS_LIST = GET_STORAGE_CONTENT_LIST + 1;
        public static final Integer OPEN_DEVICE_GALLERY = GET_LAST_USED_APPS_LIST + 1;
        public static final Integer OPEN_DEVICE_FILE_MANAGER = OPEN_DEVICE_GALLERY + 1;
        public static final Integer IS_SDCARD_INSERTED = OPEN_DEVICE_FILE_MANAGER + 1;
        public static final Integer OPEN_DEVICE_FILE_MANAGER_AUDIO = IS_SDCARD_INSERTED + 1;
        public static final Integer GET_CACHE_SIZE = OPEN_DEVICE_FILE_MANAGER_AUDIO + 1;
    }
}
