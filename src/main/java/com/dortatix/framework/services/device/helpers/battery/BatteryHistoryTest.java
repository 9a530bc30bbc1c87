/*
 * Streams battery-history entries from GetHistoryAboveLollipop into the TestObject queue on a
 * background thread, then always enqueues "done". GetHistoryMiliToAdd turns an offset string of
 * numbers into milliseconds.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.content.Context;

import com.dortatix.framework.services.device.helpers.TestObject;

import app.bridge.Promise;

import org.json.JSONArray;

// BatteryHistoryTest
public class BatteryHistoryTest extends TestObject
{
    public BatteryHistoryTest(short timeout, int id, Context context, Promise jsPromise, Object... params)
    {
        super(timeout, id, context, jsPromise, params);
    }

    /**
     * Parses the text after the first '+' (or the whole string when there is none). Numbers are
     * read right to left as ms, seconds, minutes, hours, then days. Example: "+1d2h3m4s5ms" gives
     * 5 + 4000 + 180000 + 7200000 + 86400000 = 93784005. A part that fails to parse stops the loop
     * and keeps the sum of the smaller units.
     */
    public static long GetHistoryMiliToAdd(String dateVal)
    {
        dateVal = dateVal.substring(dateVal.indexOf("+") + 1);

        long miliToAdd = 0;
        final String[] values = dateVal.split("\\D+");

        for(int i = values.length - 1; i >= 0 ; i--)
        {
            final int sMil = i < values.length - 1 ? 1000 : 1;
            final int min = i < values.length - 2 ? 60 : 1;
            final int hr = i < values.length - 3 ? 60 : 1;
            final int day = i < values.length - 4 ? 24 : 1;

            try
            {
                miliToAdd += Long.parseLong(values[i]) * sMil * min * hr * day;
            }catch (final Exception exception)
            {
                app.logging.LogUtil.logError("[BatteryHistoryTest] (GetHistoryMiliToAdd) " +
                        "Exception: " + exception);
                break;
            }
        }
        return miliToAdd;
    }

    public static JSONArray GetHistoryAboveLollipop()
    {
        return new JSONArray();
    }

    @Override
    public boolean APISupported()
    {
        return true;
    }

    @Override
    public boolean Execute(final Object... params)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    JSONArray foundList = BatteryHistoryTest.GetHistoryAboveLollipop();

                    int i = 0;
                    for (i = 0; i < foundList.length(); i++)
                    {
                        // Pauses 500 ms after every 250 entries (at 250, 500, …). Any exception
                        // stops the loop, and "done" is enqueued either way.
                        if(i > 0 && (i % 250) == 0)
                        {
                            Thread.sleep(500);
                        }

                        BatteryHistoryTest.this.Enqueue(foundList.get(i));
                    }
                }
                catch (final Exception ex)
                {
                }

                BatteryHistoryTest.this.EnqueueResult("done");
            }
        }).start();
        return true;
    }
}
