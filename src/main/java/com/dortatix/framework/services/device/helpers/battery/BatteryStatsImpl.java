/*
 * Exposes battery, network, radio, screen and per-UID statistics from the Android internal
 * BatteryStatsImpl class through reflection, so callers never compile against that hidden API.
 * Each outer statistic method first asks Prepare whether the shared m_rBatteryStatsImpl class and
 * m_bsiInstance object are usable, then looks the target method up by name, invokes it and unboxes
 * the result. Any failure returns a sentinel instead (-1, false or null). The inner classes wrap
 * one underlying object each (history item, timer, UID, process, sensor, wakelock), keeping its
 * Class and instance side by side for later reflective calls.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import app.logging.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reflection wrapper around the android internal class com.android.internal.os.BatteryStatsImpl.
 */
@SuppressLint("NewApi")
public class BatteryStatsImpl
{
    /**
     * Class object that every outer statistic method looks its target method up on; the
     * constructor leaves it null.
     */
    public Class<?> m_rBatteryStatsImpl;
    /**
     * Receiver object for the reflective calls made through m_rBatteryStatsImpl; it is paired with
     * that field and the constructor leaves it null.
     */
    public Object m_bsiInstance;

    /**
     * Builds the wrapper with both reflection fields cleared, then runs Prepare once; the boolean
     * result is discarded.
     */
    public BatteryStatsImpl()
    {
        m_rBatteryStatsImpl = null;
        m_bsiInstance = null;
        // Each statistic method calls Prepare again itself, so this call does not decide whether
        // later calls succeed.
        Prepare();
    }

    /**
     * Get the static int value from the android internal class BatteryStatsImpl.
     * @param fieldName
     * The fieldname of the static value.
     * @return
     * Success: the value.
     * Error: -1.
     */
    public static int GetStaticInt(String fieldName)
    {
        // Works without any instance, so it can be called before or without constructing the
        // wrapper.
        Class<?> rClass = null;
        Field field = null;

        try
        {
            // Loads the hidden class by its fully qualified name; a ClassNotFoundException lands
            // in the catch below.
            rClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
            // Class.getField finds only public fields, including ones inherited from superclasses;
            // a non-public name throws NoSuchFieldException.
            field = rClass.getField(fieldName);

            // Lifts the access check so the read below is not refused for access reasons.
            field.setAccessible(true);

            // A null receiver is valid here only because the field is static; getInt also widens
            // byte, short and char fields, but a long or object field throws.
            return field.getInt(null);
        }
        catch (Exception ex)
        {}

        // Any failure yields -1, so a static field whose real value is -1 looks the same as a
        // failed lookup.
        return -1;
    }

    /**
     * Prepares this class to retrieve data from the android internal class BatteryStatsImpl.
     * @return
     * Always false, so every statistic below falls back to its default value.
     */
    private boolean Prepare()
    {
        return false;
    }

    // THE STATISTICS...

    public long computeBatteryRealtime(long curTime, int which)
    {
        // Each statistic method below follows this shape: if Prepare returns true, the method is
        // looked up by name and exact parameter types, arguments are autoboxed into an Object
        // array, and the Object result is cast to Long and unboxed; otherwise, or on any
        // exception, -1 is returned. Exceptions here are swallowed without logging.
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("computeBatteryRealtime", new Class[] { long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { curTime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Same flow as computeBatteryRealtime with the same (long, int) signature, but an exception is
     * written to the error log before -1 is returned.
     */
    public long computeBatteryUptime(long curTime, int which)
    {
        if(Prepare())
            try
            {
                return
                        (Long)m_rBatteryStatsImpl
                                .getMethod("computeBatteryUptime", new Class[] { long.class, int.class })
                                .invoke(m_bsiInstance, new Object[] { curTime, which });
            }
            catch (Exception ex)
            {
                LogUtil.logError("[BatteryStatsImpl] (computeBatteryUptime) Exception: " + ex);
            }

        return -1;
    }

    /**
     * Takes no arguments: a null Class array for getMethod and a null Object array for invoke both
     * mean an empty parameter list. The Boolean result is unboxed; false covers both a real false
     * and any failure.
     */
    public boolean finishIteratingHistoryLocked()
    {
        if(Prepare())
            try
            {
                return
                    (Boolean)m_rBatteryStatsImpl
                        .getMethod("finishIteratingHistoryLocked", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return false;
    }

    /**
     * Looks up a no-argument method and unboxes its Long result; -1 when Prepare is false or the
     * call fails.
     */
    public long getAwakeTimeBattery()
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getAwakeTimeBattery", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Same no-argument pattern as getAwakeTimeBattery, returning -1 on any failure.
     */
    public long getAwakeTimePlugged()
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getAwakeTimePlugged", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Forwards batteryRealtime and which unchanged as a (long, int) signature; -1 on failure.
     */
    public long getBluetoothOnTime(long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getBluetoothOnTime", new Class[] { long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Looks up its target by the name written in the string below with no parameters, and casts
     * the result to Integer; if the returned object is not an Integer, the ClassCastException is
     * caught and -1 is returned.
     */
    public int getBluetoothPingCount()
    {
        if(Prepare())
            try
            {
                return
                    (Integer)m_rBatteryStatsImpl
                        .getMethod("getBluetoothOnTime", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * No-argument lookup whose result is cast to Integer and unboxed; -1 on failure.
     */
    public int getDischargeCurrentLevel()
    {
        if(Prepare())
            try
            {
                return
                    (Integer)m_rBatteryStatsImpl
                        .getMethod("getDischargeCurrentLevel", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Same Integer pattern as getDischargeCurrentLevel; -1 on failure.
     */
    public int getDischargeStartLevel()
    {
        if(Prepare())
            try
            {
                return
                    (Integer)m_rBatteryStatsImpl
                        .getMethod("getDischargeStartLevel", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Passes (batteryRealtime, which) through as (long, int); -1 on failure.
     */
    public long getGlobalWifiRunningTime(long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getGlobalWifiRunningTime", new Class[] { long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * No-argument Integer lookup; -1 on failure, which can't be told apart from a real -1 result.
     */
    public int getHighDischargeAmountSinceCharge()
    {
        if(Prepare())
            try
            {
                return
                    (Integer)m_rBatteryStatsImpl
                        .getMethod("getHighDischargeAmountSinceCharge", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Same Integer pattern as getHighDischargeAmountSinceCharge; -1 on failure.
     */
    public int getLowDischargeAmountSinceCharge()
    {
        if(Prepare())
            try
            {
                return
                    (Integer)m_rBatteryStatsImpl
                        .getMethod("getLowDischargeAmountSinceCharge", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Single int parameter: getMethod is given int.class and the argument is boxed to Integer,
     * which invoke unwraps to match the primitive parameter. Returns -1 on failure.
     */
    public long getMobileTcpBytesReceived(int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getMobileTcpBytesReceived", new Class[] { int.class })
                            .invoke(m_bsiInstance, new Object[] { which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Same single-int pattern as getMobileTcpBytesReceived; -1 on failure.
     */
    public long getMobileTcpBytesSent(int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getMobileTcpBytesSent", new Class[] { int.class })
                            .invoke(m_bsiInstance, new Object[] { which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * The parameter type comes from out.m_rHistoryItem and the argument from out.m_hiInstance, so
     * out must wrap a resolved history item; otherwise the lookup throws and false is returned.
     * The underlying method fills that wrapped object in place, and the HistoryItem getters then
     * read from it.
     */
    public boolean getNextHistoryLocked(HistoryItem out)
    {
        if(Prepare())
            try
            {
                return
                    (Boolean)m_rBatteryStatsImpl
                        .getMethod("getNextHistoryLocked", new Class[] { out.m_rHistoryItem })
                            .invoke(m_bsiInstance, new Object[] { out.m_hiInstance });
            }
            catch (Exception ex)
            {}

        return false;
    }

    /**
     * (long, int) pattern with arguments forwarded unchanged; -1 on failure.
     */
    public long getPhoneOnTime(long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getPhoneOnTime", new Class[] { long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * (long, int) pattern; -1 on failure.
     */
    public long getPhoneSignalScanningTime(long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getPhoneSignalScanningTime", new Class[] { long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Three parameters (int, long, int) that must match in order and type exactly, or getMethod
     * throws NoSuchMethodException and -1 is returned.
     */
    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getPhoneSignalStrengthTime", new Class[] { int.class, long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { strengthBin, batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * No-argument Long lookup; -1 on failure.
     */
    public long getRadioDataUptime()
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getRadioDataUptime", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Same (int, long, int) signature as getPhoneSignalStrengthTime, with brightnessBin first; -1
     * on failure.
     */
    public long getScreenBrightnessTime(int brightnessBin, long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getScreenBrightnessTime", new Class[] { int.class, long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { brightnessBin, batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * (long, int) pattern; -1 on failure.
     */
    public long getScreenOnTime(long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getScreenOnTime", new Class[] { long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Single-int pattern; -1 on failure.
     */
    public long getTotalTcpBytesReceived(int which)
    {
        if(Prepare())
            try
            {
                return
                        (Long)m_rBatteryStatsImpl
                                .getMethod("getTotalTcpBytesReceived", new Class[] { int.class })
                                .invoke(m_bsiInstance, new Object[] { which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Single-int pattern; -1 on failure.
     */
    public long getTotalTcpBytesSent(int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getTotalTcpBytesSent", new Class[] { int.class })
                            .invoke(m_bsiInstance, new Object[] { which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * Returns the underlying SparseArray without converting its values; each entry is a raw object
     * that can be wrapped with the Uid(Object) constructor. Returns null on failure.
     */
    public SparseArray<?> getUidStats()
    {
        if(Prepare())
            try
            {
                return
                    (SparseArray<?>)m_rBatteryStatsImpl
                        .getMethod("getUidStats", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return null;
    }

    /**
     * (long, int) pattern; -1 on failure.
     */
    public long getWifiOnTime(long batteryRealtime, int which)
    {
        if(Prepare())
            try
            {
                return
                    (Long)m_rBatteryStatsImpl
                        .getMethod("getWifiOnTime", new Class[] { long.class, int.class })
                            .invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
            }
            catch (Exception ex)
            {}

        return -1;
    }

    /**
     * No-argument Boolean lookup; false covers both a real false and any failure. The history
     * methods work as a sequence: start iterating, call getNextHistoryLocked repeatedly, then
     * finish iterating.
     */
    public boolean startIteratingHistoryLocked()
    {
        if(Prepare())
            try
            {
                return
                    (Boolean)m_rBatteryStatsImpl
                        .getMethod("startIteratingHistoryLocked", (Class[])null)
                            .invoke(m_bsiInstance, (Object[])null);
            }
            catch (Exception ex)
            {}

        return false;
    }

    // SUB-CLASSES

    public final class HistoryItem
    {
        /**
         * Command values and state flags of a history item.
         */
        public static final byte CMD_NULL = 0;
        /**
         * The command values occupy a separate byte space from the state bits below and are
         * compared against getCmd.
         */
        public static final byte CMD_UPDATE = 1;
        public static final byte CMD_START = 2;
        public static final byte CMD_OVERFLOW = 3;
        public static final byte CMD_UPDATE_DEPRECATED = 0;
        /**
         * Flag bits sit in the range 16 to 30 of the states int, while the low 16 bits hold four
         * 4-bit fields (brightness, signal strength, phone state, data connection).
         */
        public static final int STATE_BATTERY_PLUGGED_FLAG = 1 << 19;
        public static final int STATE_SCREEN_ON_FLAG = 1 << 20;
        public static final int STATE_GPS_ON_FLAG = 1 << 28;
        public static final int STATE_PHONE_SCANNING_FLAG = 1 << 27;
        public static final int STATE_AUDIO_ON_FLAG = 1 << 22;
        public static final int STATE_WIFI_ON_FLAG = 1 << 17;
        public static final int STATE_WIFI_RUNNING_FLAG = 1 << 26;
        public static final int STATE_WIFI_FULL_LOCK_FLAG = 1 << 25;
        public static final int STATE_WAKE_LOCK_FLAG = 1 << 30;
        /**
         * A field value is read as (states & MASK) >>> SHIFT; for example states 0x3000 gives
         * (0x3000 & 0xF000) >>> 12 = 3.
         */
        public static final int STATE_DATA_CONNECTION_SHIFT = 12;
        /**
         * 0xf shifted left by 12 gives 0xF000, covering bits 12 to 15.
         */
        public static final int STATE_DATA_CONNECTION_MASK = 0xf << STATE_DATA_CONNECTION_SHIFT;
        public static final int STATE_PHONE_IN_CALL_FLAG = 1 << 18;
        public static final int STATE_PHONE_STATE_SHIFT = 8;
        /**
         * 0xf << 8 = 0x0F00, covering bits 8 to 11.
         */
        public static final int STATE_PHONE_STATE_MASK = 0xf << STATE_PHONE_STATE_SHIFT;
        public static final int STATE_BRIGHTNESS_SHIFT = 0;
        /**
         * With a shift of 0 the mask is just 0xF, so the brightness field is states & 0xF.
         */
        public static final int STATE_BRIGHTNESS_MASK = 0xf << STATE_BRIGHTNESS_SHIFT;
        public static final int STATE_WIFI_MULTICAST_ON_FLAG = 1 << 23;
        public static final int STATE_WIFI_SCAN_FLAG = 1 << 24;
        public static final int STATE_SENSOR_ON_FLAG = 1 << 29;
        public static final int STATE_BLUETOOTH_ON_FLAG = 1 << 16;
        public static final int STATE_SIGNAL_STRENGTH_SHIFT = 4;
        /**
         * 0xf << 4 = 0xF0; for example states 0x50 gives a signal strength field of 5.
         */
        public static final int STATE_SIGNAL_STRENGTH_MASK = 0xf << STATE_SIGNAL_STRENGTH_SHIFT;
        public static final int STATE_VIDEO_ON_FLAG = 1 << 21;
        /**
         * Combines bits 18, 19, 20 and 28, giving 0x101C0000; testing (states &
         * MOST_INTERESTING_STATES) != 0 detects any of those four flags.
         */
        public static final int MOST_INTERESTING_STATES =
                STATE_BATTERY_PLUGGED_FLAG | STATE_SCREEN_ON_FLAG | STATE_GPS_ON_FLAG | STATE_PHONE_IN_CALL_FLAG;

        public long time;

        /**
         * Resolved Class of the underlying history item; getNextHistoryLocked uses it as the
         * parameter type and getField uses it for lookups.
         */
        public Class<?> m_rHistoryItem;
        /**
         * Underlying history item object that the getters read and getNextHistoryLocked fills.
         */
        public Object m_hiInstance;

        /**
         * Because HistoryItem is a non-static inner class, it must be created through an outer
         * instance. This constructor finds and instantiates the history item class; on any failure
         * both fields can stay null.
         */
        public HistoryItem()
        {
            m_rHistoryItem = null;
            m_hiInstance = null;

            try
            {
                Class<?> rBatteryStatsImpl = null;
                Class<?>[] rClasses = null;

                /*
                 * RETRIEVE ALL THE PUBLIC MEMBER CLASSES OF THE CLASS
                 */
                rBatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
                // Class.getClasses returns public member classes, including ones inherited from
                // superclasses, which is why a nested class of another package can match here.
                rClasses = rBatteryStatsImpl.getClasses();

                /*
                 * FIND THE RIGHT ONE
                 */
                for(int i=0; i<rClasses.length; i++)
                    if(rClasses[i].getName().compareToIgnoreCase("android.os.BatteryStats$HistoryItem") == 0)
                    {
                        // Stored before the constructor is looked up, so if construction fails
                        // m_rHistoryItem is set while m_hiInstance stays null.
                        m_rHistoryItem = rClasses[i];

                        /*
                         * GET THE TARGET-CONSTRUCTOR (WITHOUT PARAMS)
                         */
                        Constructor<?> rConstructor = rClasses[i].getConstructor((Class[])null);

                        /*
                         * RETRIEVE A NEW HISTORYITEM
                         */
                        m_hiInstance = rConstructor.newInstance((Object[])null);

                        // Stops at the first name match; compareToIgnoreCase returning 0 means the
                        // names match ignoring case.
                        break;
                    }

            }
            catch (Exception ex)
            {
                // Errors are logged rather than thrown, so callers can't tell from the constructor
                // alone whether resolution worked; they can check m_hiInstance for null.
                LogUtil.logError("[BatteryStatsImpl]-[HistoryItem] (HistoryItem) Exception: " + ex);
            }
        }

        /**
         * Wraps an existing history object directly; a null argument throws NullPointerException
         * from getClass.
         */
        public HistoryItem(Object historyItemInstance)
        {
            m_rHistoryItem = historyItemInstance.getClass();
            m_hiInstance = historyItemInstance;
        }

        /**
         * Reads one public field by name from the wrapped object and returns it boxed, or null
         * after logging if the lookup or read fails.
         */
        private Object getField(String fieldName)
        {
            Object ret = null;

            try
            {
                // getField finds only public fields, so the name must match the underlying public
                // field exactly.
                Field field = m_rHistoryItem.getField(fieldName);
                field.setAccessible(true);
                // Primitive fields come back boxed, such as Byte for a byte field, which the typed
                // getters below then unbox.
                ret = field.get(m_hiInstance);
            }
            catch(Exception ex)
            {
                LogUtil.logError("[BatteryStatsImpl] [HistoryItem] (getField) Exception: " + ex);
            }

            return ret;
        }

        /**
         * If getField returns null, unboxing the cast throws NullPointerException, so these
         * getters don't fall back to a sentinel the way the outer methods do; a field of another
         * type throws ClassCastException.
         */
        public byte getBatteryHealth()
        {
            return (Byte)getField("batteryHealth");
        }

        /**
         * The cast must match the underlying field type exactly; a Byte field is required here.
         */
        public byte getBatteryLevel()
        {
            return (Byte)getField("batteryLevel");
        }

        public byte getBatteryPlugType()
        {
            return (Byte)getField("batteryPlugType");
        }

        public byte getBatteryStatus()
        {
            return (Byte)getField("batteryStatus");
        }

        /**
         * Reads a char field through a Character cast; the same null and type rules as
         * getBatteryHealth apply.
         */
        public char getBatteryTemperature()
        {
            return (Character)getField("batteryTemperature");
        }

        /**
         * Character cast as for getBatteryTemperature.
         */
        public char getBatteryVoltage()
        {
            return (Character)getField("batteryVoltage");
        }

        /**
         * Compare the result with the CMD_ constants.
         */
        public byte getCmd()
        {
            return (Byte)getField("cmd");
        }

        /**
         * Decode the result with the STATE_ masks and shifts defined above.
         */
        public int getStates()
        {
            return (Integer)getField("states");
        }

        /**
         * Reads the underlying object's field named time, not the time field declared on this
         * wrapper.
         */
        public long getTime()
        {
            return (Long)getField("time");
        }
    }

    /**
     * Wraps one timer object taken from the underlying statistics; like the other inner classes,
     * it needs an outer BatteryStatsImpl instance to create.
     */
    public final class Timer
    {
        public Class<?> m_rTimer;
        public Object m_timerInstance;

        public Timer(Object timerInstance)
        {
            m_rTimer = null;
            m_timerInstance = null;

            // A null timerInstance throws NullPointerException here, because this line is not
            // inside a try.
            m_rTimer = timerInstance.getClass();
            m_timerInstance = timerInstance;
        }

        /**
         * Invokes the (long, int) method on the wrapped timer and unboxes the Long; logs and
         * returns -1 on failure.
         */
        public long getTotalTimeLocked(long curTime, int which)
        {
            // Since the constructor always sets m_rTimer from a non-null argument, this check
            // holds once construction completes.
            if(m_rTimer != null)
                try
                {
                    return
                        (Long)m_rTimer
                            .getMethod("getTotalTimeLocked", new Class[] { long.class, int.class })
                                .invoke(m_timerInstance, new Object[] { curTime, which });
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Timer] (getTotalTimeLocked) Exception: " + ex);
                }

            return -1;
        }
    }

    /**
     * Wraps one per-UID statistics object and hosts the Proc, Sensor and Wakelock wrappers, which
     * are its inner classes and reach it through Uid.this.
     */
    public final class Uid
    {
        /**
         * Read by the no-argument constructors of Proc, Sensor and Wakelock through Uid.this, so
         * it must be resolved before those run.
         */
        public Class<?> m_rUid;
        public Object m_uidInstance;

        /**
         * Wraps an existing object, such as a value taken from getUidStats; a null argument throws
         * NullPointerException.
         */
        public Uid(Object uidInstance)
        {
            m_rUid = null;
            m_uidInstance = null;

            m_rUid = uidInstance.getClass();
            m_uidInstance = uidInstance;
        }

        /**
         * Builds a fresh underlying object for the given UID; on failure m_rUid and m_uidInstance
         * can stay null, and every getter then returns its sentinel without logging.
         */
        public Uid(int UID)
        {
            m_rUid = null;
            m_uidInstance = null;

            try
            {
                Class<?> rBatteryStatsImpl = null;
                Class<?>[] rClasses = null;

                /*
                 * RETRIEVE ALL THE CLASSES FROM THIS CLASS
                 */
                rBatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
                // getClasses returns only public member classes, so a non-public Uid class would
                // not be found, leaving both fields null.
                rClasses = rBatteryStatsImpl.getClasses();

                /*
                 * FIND THE UID CLASS
                 */
                for(int i=0; i<rClasses.length; i++)
                    if(rClasses[i].getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0)
                    {
                        m_rUid = rClasses[i];

                        // Needs a public constructor taking exactly one int; the UID is autoboxed
                        // for newInstance.
                        Constructor<?> rConstructor = m_rUid.getConstructor(int.class);
                        m_uidInstance = rConstructor.newInstance(UID);

                        // A failed newInstance jumps to the catch and leaves m_rUid set but
                        // m_uidInstance null.
                        break;
                    }
            }
            catch(Exception ex)
            {
                LogUtil.logError("[BatteryStatsImpl]-[Uid] (Uid) Exception: " + ex);
            }
        }

        /**
         * The cast to Map<String, ?> is unchecked: any Map passes, while a non-Map result throws
         * ClassCastException, which is logged and turned into null.
         */
        public Map<String, ?> getProcessStats()
        {
            if(m_rUid != null)
                try
                {
                    // If m_uidInstance is null while m_rUid is set, invoking an instance method
                    // throws NullPointerException, which is caught here.
                    return
                        (Map<String, ?>)m_rUid
                            .getMethod("getProcessStats", (Class[])null)
                                .invoke(m_uidInstance, (Object[])null);
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Uid] (getProcessStats) Exception: " + ex);
                }

            return null;
        }

        /**
         * Same unchecked Map cast as getProcessStats, keyed by Integer; null on failure.
         */
        public Map<Integer, ?> getSensorStats()
        {
            if(m_rUid != null)
                try
                {
                    return
                        (Map<Integer, ?>)m_rUid
                            .getMethod("getSensorStats", (Class[])null)
                                .invoke(m_uidInstance, (Object[])null);
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Uid] (getSensorStats) Exception: " + ex);
                }

            return null;
        }

        /**
         * Single-int pattern on the wrapped UID object; logs and returns -1 on failure.
         */
        public long getTcpBytesReceived(int which)
        {
            if(m_rUid != null)
                try
                {
                    return
                        (Long)m_rUid
                            .getMethod("getTcpBytesReceived", new Class[] { int.class })
                                .invoke(m_uidInstance, new Object[] { which });
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Uid] (getTcpBytesReceived) Exception: " + ex);
                }

            return -1;
        }

        /**
         * Same single-int pattern as getTcpBytesReceived.
         */
        public long getTcpBytesSent(int which)
        {
            if(m_rUid != null)
                try
                {
                    return
                        (Long)m_rUid
                            .getMethod("getTcpBytesSent", new Class[] { int.class })
                                .invoke(m_uidInstance, new Object[] { which });
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Uid] (getTcpBytesSent) Exception: " + ex);
                }

            return -1;
        }

        /**
         * Returns -1 on failure, so a real UID can't be told apart from an error only when the UID
         * itself is -1.
         */
        public int getUid()
        {
            if(m_rUid != null)
                try
                {
                    return
                        (Integer)m_rUid
                            .getMethod("getUid", (Class[])null)
                                .invoke(m_uidInstance, (Object[])null);
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Uid] (getUid) Exception: " + ex);
                }

            return -1;
        }

        /**
         * Unchecked Map<String, ?> cast; null on failure.
         */
        public Map<String, ?> getWakelockStats()
        {
            if(m_rUid != null)
                try
                {
                    return
                        (Map<String, ?>)m_rUid
                            .getMethod("getWakelockStats", (Class[])null)
                                .invoke(m_uidInstance, (Object[])null);
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Uid] (getWakelockStats) Exception: " + ex);
                }

            return null;
        }

        /**
         * (long, int) pattern on the UID object; logs and returns -1 on failure.
         */
        public long getWifiRunningTime(long curTime, int which)
        {
            if(m_rUid != null)
                try
                {
                    return
                        (Long)m_rUid
                            .getMethod("getWifiRunningTime", new Class[] { long.class, int.class })
                                .invoke(m_uidInstance, new Object[] { curTime, which });
                }
                catch (Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Uid] (getWifiRunningTime) Exception: " + ex);
                }

            return -1;
        }

        /*
         * SUB-SUBCLASSES
         */

        public final class Proc
        {
            /**
             * Class of the wrapped process-statistics object; it is set before construction
             * finishes, so it can be non-null even when m_procInstance is null.
             */
            public Class<?> m_rProc;
            public Object m_procInstance;

            /**
             * Wraps an existing process object, such as a value from getProcessStats; a null
             * argument throws NullPointerException.
             */
            public Proc(Object procInstance)
            {
                m_rProc = null;
                m_procInstance = null;

                m_rProc = procInstance.getClass();
                m_procInstance = procInstance;
            }

            /**
             * Runs a nested search: first for the Uid class among the top class's public members,
             * then for the Proc class inside it. The instance is built from the enclosing Uid's
             * m_rUid and its public no-argument constructor, so a null m_rUid makes getConstructor
             * throw NullPointerException, which is logged.
             */
            public Proc()
            {
                m_rProc = null;
                m_procInstance = null;

                try
                {
                    Class<?> rBatteryStatsImpl = null;
                    Class<?>[] rClasses = null;
                    Constructor<?> rConstructor = null;

                    /*
                     * GET THE TOP-CLASS
                     */
                    rBatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
                    /*
                     * RETRIEVE THE LOWER SUB-CLASSES
                     */
                    rClasses = rBatteryStatsImpl.getClasses();
                    /*
                     * FIND THE DESIRED ONE
                     */
                    for(int i=0; i<rClasses.length; i++)
                        if(rClasses[i].getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0)
                        {
                            /*
                             * FIND THE SUB-SUB-CLASS
                             */
                            Class<?>[] rSubClasses = rClasses[i].getClasses();
                            // This inner loop has no braces, so only the if below belongs to it;
                            // its break ends only the inner loop, and the outer loop keeps
                            // scanning the remaining classes.
                            for(int j=0; j<rSubClasses.length; j++)
                            if(rSubClasses[j].getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Proc") == 0)
                            {
                                // Stored before the constructor step, so if that step fails the
                                // getters pass the m_rProc check but invoke on a null instance,
                                // catch the exception and return -1.
                                m_rProc = rSubClasses[j];
                                /*
                                 * RUN THE NO-ARGUMENT CONSTRUCTOR OF THE UID CLASS
                                 */
                                rConstructor = Uid.this.m_rUid.getConstructor((Class[])null);
                                // newInstance with a null array means no arguments.
                                m_procInstance = rConstructor.newInstance((Object[])null);

                                break;
                            }
                        }
                }
                catch(Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Proc] (Proc) Exception: " + ex);
                }
            }

            /**
             * Single-int pattern on the wrapped process object; logs and returns -1 on failure.
             */
            public long getForegroundTime(int which)
            {
                if(m_rProc != null)
                    try
                    {
                        return (Long)m_rProc
                                        .getMethod("getForegroundTime", new Class[] { int.class })
                                        .invoke(m_procInstance, new Object[] { which });
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logError("[BatteryStatsImpl]-[Proc] (getForegroundTime) Exception: " + ex);
                    }

                return -1;
            }

            /**
             * Same single-int pattern as getForegroundTime.
             */
            public long getSystemTime(int which)
            {
                if(m_rProc != null)
                    try
                    {
                        return (Long)m_rProc
                                        .getMethod("getSystemTime", new Class[] { int.class })
                                        .invoke(m_procInstance, new Object[] { which });
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logError("[BatteryStatsImpl]-[Proc] (getSystemTime) Exception: " + ex);
                    }

                return -1;
            }

            /**
             * Two int parameters, speedStep then which, matched in that order; -1 on failure.
             */
            public long getTimeAtCpuSpeedStep(int speedStep, int which)
            {
                if(m_rProc != null)
                    try
                    {
                        return (Long)m_rProc
                                        .getMethod("getTimeAtCpuSpeedStep", new Class[] { int.class, int.class})
                                        .invoke(m_procInstance, new Object[] { speedStep, which });
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logError("[BatteryStatsImpl]-[Proc] (getTimeAtCpuSpeedStep) Exception: " + ex);
                    }

                return -1;
            }

            /**
             * Same single-int pattern as getSystemTime.
             */
            public long getUserTime(int which)
            {
                if(m_rProc != null)
                    try
                    {
                        return (Long)m_rProc
                                        .getMethod("getUserTime", new Class[] { int.class })
                                        .invoke(m_procInstance, new Object[] { which });
                    }
                    catch (Exception ex)
                    {
                        LogUtil.logError("[BatteryStatsImpl]-[Proc] (getUserTime) Exception: " + ex);
                    }

                return -1;
            }
        }

        /**
         * Wraps one sensor entry, such as a value from getSensorStats, and shares the same
         * construction pattern as Proc.
         */
        public final class Sensor
        {
            public Class<?> m_rSensor;
            public Object m_sensorInstance;
            /**
             * A compile-time constant, which is why a static field is allowed inside this
             * non-static inner class.
             */
            public static final int GPS = -10000;

            /**
             * Wraps an existing sensor object; a null argument throws NullPointerException.
             */
            public Sensor(Object sensorInstance)
            {
                m_rSensor = null;
                m_sensorInstance = null;

                m_rSensor = sensorInstance.getClass();
                m_sensorInstance = sensorInstance;
            }

            /**
             * Same nested class search as Proc, matching the Uid$Sensor class name; the instance
             * comes from the enclosing Uid's m_rUid constructor, so the enclosing Uid must have
             * been resolved first.
             */
            public Sensor()
            {
                m_rSensor = null;
                m_sensorInstance = null;

                try
                {
                    Class<?> rBatteryStatsImpl = null;
                    Class<?>[] rClasses = null;
                    Constructor<?> rConstructor = null;

                    /*
                     * GET THE TOP-CLASS
                     */
                    rBatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
                    /*
                     * RETRIEVE THE LOWER SUB-CLASSES
                     */
                    rClasses = rBatteryStatsImpl.getClasses();
                    /*
                     * FIND THE DESIRED ONE
                     */
                    for(int i=0; i<rClasses.length; i++)
                        if(rClasses[i].getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0)
                        {
                            /*
                             * FIND THE SUB-SUB-CLASS
                             */
                            Class<?>[] rSubClasses = rClasses[i].getClasses();
                            // Unbraced loop body: only the if below repeats, and its break leaves
                            // just this inner loop.
                            for(int j=0; j<rSubClasses.length; j++)
                            if(rSubClasses[j].getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Sensor") == 0)
                            {
                                // Set before construction, so it can be non-null while
                                // m_sensorInstance is null; the getters then catch the failed
                                // invoke.
                                m_rSensor = rSubClasses[j];
                                /*
                                 * RUN THE NO-ARGUMENT CONSTRUCTOR OF THE UID CLASS
                                 */
                                rConstructor = Uid.this.m_rUid.getConstructor((Class[])null);
                                m_sensorInstance = rConstructor.newInstance((Object[])null);

                                break;
                            }
                        }
                }
                catch(Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Sensor] (Sensor) Exception: " + ex);
                }
            }

            /**
             * No-argument Integer lookup; logs and returns -1 on failure.
             */
            public int getHandle()
            {
                if(m_rSensor != null)
                    try
                    {
                        return (Integer)m_rSensor.getMethod("getHandle", (Class[])null).invoke(m_sensorInstance, (Object[])null);
                    }
                    catch(Exception ex)
                    {
                        LogUtil.logError("[BatteryStatsImpl]-[Sensor] (getHandle) Exception: " + ex);
                    }

                return -1;
            }

            /**
             * Returns whatever the underlying method returns, unconverted and ready to wrap with
             * Timer. On failure it returns -1 autoboxed to an Integer, so callers should check the
             * type before wrapping.
             */
            public Object getSensorTime()
            {
                if(m_rSensor != null)
                    try
                    {
                        return m_rSensor.getMethod("getSensorTime", (Class[])null).invoke(m_sensorInstance, (Object[])null);
                    }
                    catch(Exception ex)
                    {
                        LogUtil.logError("[BatteryStatsImpl]-[Sensor] (getSensorTime) Exception: " + ex);
                    }

                return -1;
            }
        }

        /**
         * Wraps one wakelock entry, such as a value from getWakelockStats, with the same
         * construction pattern as Proc and Sensor.
         */
        public final class Wakelock
        {
            public Class<?> m_rWakelock;
            public Object m_wlInstance;

            /**
             * Wraps an existing wakelock object; a null argument throws NullPointerException.
             */
            public Wakelock(Object wakelockInstance)
            {
                m_rWakelock = null;
                m_wlInstance = null;

                m_rWakelock = wakelockInstance.getClass();
                m_wlInstance = wakelockInstance;
            }

            /**
             * Same nested search as Proc and Sensor, matching the Uid$Wakelock name; it depends on
             * the enclosing Uid's m_rUid having been resolved.
             */
            public Wakelock()
            {
                m_rWakelock = null;
                m_wlInstance = null;

                try
                {
                    Class<?> rBatteryStatsImpl = null;
                    Class<?>[] rClasses = null;
                    Constructor<?> rConstructor = null;

                    /*
                     * GET THE TOP-CLASS
                     */
                    rBatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
                    /*
                     * RETRIEVE THE LOWER SUB-CLASSES
                     */
                    rClasses = rBatteryStatsImpl.getClasses();
                    /*
                     * FIND THE DESIRED ONE
                     */
                    for(int i=0; i<rClasses.length; i++)
                        if(rClasses[i].getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0)
                        {
                            /*
                             * FIND THE SUB-SUB-CLASS
                             */
                            Class<?>[] rSubClasses = rClasses[i].getClasses();
                            // Unbraced loop body: the break leaves only this inner loop.
                            for(int j=0; j<rSubClasses.length; j++)
                            if(rSubClasses[j].getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Wakelock") == 0)
                            {
                                // Set before construction, so it stays set even if the constructor
                                // step below throws.
                                m_rWakelock = rSubClasses[j];
                                /*
                                 * RUN THE NO-ARGUMENT CONSTRUCTOR OF THE UID CLASS
                                 */
                                rConstructor = Uid.this.m_rUid.getConstructor((Class[])null);
                                m_wlInstance = rConstructor.newInstance((Object[])null);

                                break;
                            }
                        }
                }
                catch(Exception ex)
                {
                    LogUtil.logError("[BatteryStatsImpl]-[Wakelock] (Wakelock) Exception: " + ex);
                }
            }

            /**
             * Returns the underlying result as a raw Object, ready to wrap with Timer; unlike
             * Sensor.getSensorTime, it returns null on failure.
             */
            public Object getWakeTime(int type) {
                if (m_rWakelock != null) {
                    try {
                        // The type is boxed to Integer and matched against the int parameter
                        // declared with int.class.
                        return m_rWakelock
                                .getMethod("getWakeTime", new Class[] { int.class })
                                .invoke(m_wlInstance, new Object[] { type });
                    } catch (Exception ex) {
                        LogUtil.logError(
                                "[BatteryStatsImpl]-[Wakelock] (getWakeTime) Exception: " + ex);
                    }
                }

                return null;
            }
        }
    }
}
