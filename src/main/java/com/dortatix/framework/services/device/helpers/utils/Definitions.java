/*
 * Builds the UTF-8 byte order mark as a Java string from its three encoded bytes and keeps it in
 * UTF8_STRING_BOM.
 */
package com.dortatix.framework.services.device.helpers.utils;

import java.nio.charset.StandardCharsets;

public class Definitions {
    public static final String UTF8_STRING_BOM = GetUTF8StringBOM();
    public static String GetUTF8StringBOM() {
        byte[] uft8BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        String str = new String(uft8BOM, StandardCharsets.UTF_8);
        return str;
    }
}
