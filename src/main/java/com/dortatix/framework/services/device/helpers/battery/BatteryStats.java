/*
 * Uses reflection to reach android.os.BatteryStats. The constructor keeps its Class object in
 * m_rBatteryStat, which stays null if loading fails. GetStaticInt reads a public static int field
 * by name.
 */
package com.dortatix.framework.services.device.helpers.battery;

import java.lang.reflect.Field;

import app.logging.LogUtil;

public class BatteryStats
{
    public Class<?> m_rBatteryStat = null;

    public BatteryStats()
    {
        try
        {
            m_rBatteryStat = Class.forName("android.os.BatteryStats");
        }
        catch (Exception e)
        {
            LogUtil.logError("[BatteryStats] (BatteryStats) Exception: " + e);
        }
    }

    public static int GetStaticInt(String fName)
    {
        int currentDepth = -1;
        Class<?> clazz = null;
        Field field = null;
        try
        {
            clazz = Class.forName("android.os.BatteryStats");
            field = clazz.getField(fName);
            field.setAccessible(true);
            // getInt(null) reads the static field. Any failure leaves -1, so callers cannot tell a
            // failure from a field whose value is -1.
            currentDepth = field.getInt(null);
        }
        catch (Exception e)
        {
            LogUtil.logError("[BatteryStats] (GetStaticInt) Exception: " + e);
        }

        return currentDepth;
    }
}
