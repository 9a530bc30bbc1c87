/*
 * Measures network link quality from background threads and reports results through the inherited
 * Enqueue and EnqueueResult calls. A timed download gives throughput in megabits per second,
 * repeated HTTP connects give an average ping in milliseconds, and a single connect gives latency.
 * Each test's Execute reads its settings from the parameter array, starts a worker thread and
 * returns true at once, so results arrive later through the queue and not through the return
 * value. Interim JSON updates go through Enqueue, and each worker finishes with one EnqueueResult
 * call.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.os.Message;

import com.dortatix.framework.services.device.helpers.TestObject;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class LinkSpeedTests {

    /**
     * Download throughput test; aobjParams[0] must be the URL string and aobjParams[1] an Integer
     * time limit in milliseconds.
     */
    public class DownlinkTest extends TestObject {

        public DownlinkTest(short nTypeOfObject, int nArrayIndex, Context ctxContext, Promise pmsPromise, Object... aobjParams) {
            super(nTypeOfObject, nArrayIndex, ctxContext, pmsPromise, aobjParams);
        }

        @Override
        public boolean Execute(Object... aobjParams) {

            // The tester is fully configured before its thread starts, and Thread.start makes
            // those writes visible to run() without further synchronization.
            DownSpeedTester downSpeedTester = new DownSpeedTester();

            downSpeedTester.SetDownUrl((String) aobjParams[0]);
            downSpeedTester.SetStraceContext(m_nContext);
            downSpeedTester.SetTimeToFinish((Integer)aobjParams[1]);
            // Execute does not wait; the speed is reported later by the worker thread.
            new Thread(downSpeedTester).start();

            return true;
        }

        /**
         * Reads the download one byte at a time and counts the bytes, leaving its rate in
         * nDownLink; that field stays -1 if nothing arrives or an exception occurs.
         */
        public class DownSpeedTester implements Runnable {

            public String sDownUrl = "";
            /**
             * Result in Mbit/s; -1 means no measurement.
             */
            public double nDownLink = -1;
            public int nTraceContext = 0;
            /**
             * Upper bound on download time in ms; with the default 0 the loop stops at the first
             * 1024-byte checkpoint.
             */
            public int nTimeToFinish = 0;


            public double GetDownSpeed() {
                return nDownLink;
            }



            public void SetDownUrl(String sDownUrl) {
                this.sDownUrl = sDownUrl;
            }

            public void SetStraceContext(int nTraceContext) {
                this.nTraceContext = nTraceContext;
            }

            public void SetTimeToFinish(int nTimeInMS) { this.nTimeToFinish = nTimeInMS; }


            @Override
            public void run() {
                InputStream in = null;
                try {
                    if (sDownUrl != null) {
                        URL url = new URL(sDownUrl);
                        URLConnection urlc = url.openConnection();
                        urlc.setUseCaches(false);
                        // getContentLength gives -1 when the server sends no length, and that -1
                        // is still reported as FileSize.
                        int lSize = urlc.getContentLength();
                        final JSONObject jsonFileSize = new JSONObject();
                        jsonFileSize.put("FileSize", lSize);

                        // The size is queued before any data is read, so listeners learn the
                        // expected total first.
                        Enqueue(jsonFileSize);

                        int i;
                        int nByteCounter = 0;
                        int nLastByte = -1;
                        // The clock starts before the input stream is opened, so the measured time
                        // includes connecting and waiting for the response.
                        long nDownloadStartTime = System.currentTimeMillis();
                        in = urlc.getInputStream();

                        long lastUpdate = System.currentTimeMillis();

                        while ((i = in.read()) != -1) {

                            long nTimePast;

                            nByteCounter++;
                            nLastByte = i;

                            // The clock is read only at every 1024th byte, so both progress
                            // reports and the time limit are checked at 1 KiB steps.
                            if ((nByteCounter % 1024) == 0) {

                                nTimePast = System.currentTimeMillis() - nDownloadStartTime;

                                // Progress is sent at most once per 500 ms. Because lastUpdate
                                // starts when the stream opens, the first report comes at the
                                // first 1024-byte mark after 500 ms have passed.
                                if ((System.currentTimeMillis() - lastUpdate) >= 500) {
                                    lastUpdate = System.currentTimeMillis();
                                    JSONObject jsonDownloadData = new JSONObject();

                                    jsonDownloadData.put("BytesDownloaded", nByteCounter);
                                    jsonDownloadData.put("TimePast", nTimePast);

                                    Enqueue(jsonDownloadData);
                                }

                                // With a 10000 ms limit, the loop exits at the first 1024-byte
                                // mark at or after 10 s, and the rate below uses only the bytes
                                // read up to then.
                                if( nTimePast >= nTimeToFinish) {
                                    break;
                                }
                            }
                        }

                        // nLastByte stays -1 only when read() reports end of stream at once, so
                        // this branch covers an empty body.
                        if (nByteCounter < 0 || nLastByte == -1) {
                            // Nothing was downloaded.
                            nDownLink = -1;
                        } else {
                            // Megabits per second. The megabit count uses double division, so it
                            // keeps its fraction. For example, 5,242,880 bytes give
                            // 41,943,040 / 1,048,576 = 40 Mbit, and over 4000 ms that is 10.0.
                            nDownLink = (((double) nByteCounter * 8) / (1024 * 1024)) / ((double) (System.currentTimeMillis() - nDownloadStartTime) / 1000);
                        }


                    }
                }catch (Exception e) {

                    // A bad URL or network error is only logged; the rate is computed as the last
                    // step inside the try, so nDownLink is still -1 here.
                    LogUtil.logDebugAlt("[DownSpeedTester] Exception: " + e);

                } finally {
                    // The stream is closed whether the loop finished, broke early or threw.
                    try {

                        if(in != null) {
                            in.close();
                        }
                    } catch (IOException strE) {
                        LogUtil.logDebugAlt("[DownSpeedTester] failed to close stream: " + strE);

                    }
                }

                // This call sits after the finally block, so a result is reported on success and
                // on failure alike.
                EnqueueResult(nDownLink);
            }

        }
    }

    /**
     * Connection-time test; aobjParams[0] is the URL, and an optional Integer in aobjParams[1]
     * sets how many pings run, defaulting to one.
     */
    public class PingHost extends TestObject {

        public PingHost(short nTypeOfObject, int nArrayIndex, Context ctxContext, Promise pmsPromise, Object... aobjParams) {
            super(nTypeOfObject, nArrayIndex, ctxContext, pmsPromise, aobjParams);
        }

        @Override
        public boolean Execute(Object... aobjParams) {
            try {
                Pinger pingTest = new Pinger();

                if (aobjParams.length > 1 && (aobjParams[1].getClass().equals(int.class) || aobjParams[1].getClass().equals(Integer.class))) {
                    pingTest.SetAmount((Integer) aobjParams[1]);
                }

                pingTest.SetUrl((String) aobjParams[0]);

                new Thread(pingTest).start();

            } catch (Exception strE) {
                // An exception here, such as a missing URL parameter, is only logged: no thread
                // starts and Execute still returns true.
                LogUtil.logError("[PingHost] (Execute) Exception: " + strE);
            }


            return true;
        }

        /**
         * Runs the pings one after another, queues each as a JSON update and finally reports the
         * average of the successful ones.
         */
        public class Pinger implements Runnable {
            public String sUrl = "";
            public int nNumberOfPings = 1;
            public int nNumberOfPingsDone = 0;
            public long ping = -1;
            /**
             * Sum of the successful ping times, divided by nNumberOfPingsDone at the end.
             */
            public long uAllPings=0;

            public long GetPing() {
                return ping;
            }





            public void SetAmount(int _nNumberOfPings) {
                nNumberOfPings = _nNumberOfPings;
            }

            public void SetUrl(String strUrl) {
                sUrl = strUrl;
            }

            public void run() {

                try {
                    for(int nPingCounter = 0; nPingCounter < nNumberOfPings; nPingCounter++)
                    {

                        // this will be changed by the ping-thread and the timeout thread (whoever comes first)
                        Message msgPingWaiter = Message.obtain();

                        // usage of this message object:
                        // what == 0           -> nothing happened, continue to SLEEP
                        // what == 1           -> something happened, we're good to go
                        // timePing object
                        //       == -1         -> timeout
                        //       != -1         -> time in ms to ping

                        msgPingWaiter.what = 0;
                        // obj starts as -1L, so if no thread stores a value the read below sees a
                        // timeout.
                        msgPingWaiter.obj = -1L;

                        try {
                            // Times how long connect() takes to return, with 3500 ms connect and
                            // read limits. It stores that time only if the timeout thread has not
                            // already claimed the message.
                            Thread pingerThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        long startConn = System.currentTimeMillis();
                                        HttpURLConnection urlc;
                                        URL url = new URL(sUrl);
                                        urlc = (HttpURLConnection)url.openConnection();
                                        urlc.setConnectTimeout(3500);
                                        urlc.setReadTimeout(3500);
                                        urlc.connect();

                                        long timePing = System.currentTimeMillis() - startConn;

                                        // Checking the what flag under the lock lets the first
                                        // thread to finish win; the later one sees what == 1 and
                                        // leaves the result alone.
                                        synchronized (msgPingWaiter) {
                                            if (msgPingWaiter.what == 0) {
                                                msgPingWaiter.what = 1;
                                                msgPingWaiter.obj = timePing;
                                                msgPingWaiter.notify();
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtil.logError("PingTest pingerThread iteration Exception: "+e);
                                    }
                                }
                            });
                            pingerThread.start();

                            // Races the connection: after 3500 ms it marks the message as a
                            // timeout with -1, unless a ping time is already stored.
                            Thread timeoutThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(3500);
                                        synchronized (msgPingWaiter)
                                        {
                                            if(msgPingWaiter.what == 0)
                                            {
                                                msgPingWaiter.what = 1;
                                                msgPingWaiter.obj = -1L;
                                                msgPingWaiter.notify();
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtil.logError("PingTest-timeoutThread iteration Exception: "+e);
                                    }
                                }
                            });
                            timeoutThread.start();


                            // what is checked under the same lock before waiting, so the loop does
                            // not block when a thread has already set it and called notify.
                            synchronized(msgPingWaiter) {
                                if (msgPingWaiter.what == 0) {
                                    msgPingWaiter.wait();
                                }
                            }
                        } catch(Exception e) {}

                        long pingResult = (long)msgPingWaiter.obj;
                        ping = pingResult;

                        // Only times below 3500 ms count toward the average. For example, a 3600
                        // ms connect is turned into -1 and reported as a failed ping.
                        if (ping != -1 && ping < 3500) {
                            uAllPings += ping;
                            nNumberOfPingsDone++;
                        } else {
                            ping = -1;
                        }

                        final JSONObject json = new JSONObject();
                        try {
                            json.put("Ping",ping);
                            Enqueue(json);
                            // Consecutive pings are separated by a 100 ms pause.
                            Thread.sleep(100);
                        }
                        catch (Exception e) {}

                    }
                } catch (Exception e) {
                    LogUtil.logError("PingTest Exception: " + e);
                }


                // Integer average of the successful pings: 40 ms, a timeout and 61 ms give 101 / 2
                // = 50. When none succeed, ping is already -1.
                if(nNumberOfPingsDone>0) {
                    ping = uAllPings / nNumberOfPingsDone;
                }


                EnqueueResult(ping);

            }

        }
    }

    /**
     * Single-connection latency test. Its constructor takes the promise before the context but
     * passes both to the superclass in the same order as the other tests.
     */
    public class LatencyTest extends TestObject {

        public LatencyTest(short nTypeOfObject, int nArrayIndex, Promise pmsPromise, Context ctxContext, Object... aobjParams) {
            super(nTypeOfObject, nArrayIndex, ctxContext, pmsPromise, aobjParams);
        }

        @Override
        public boolean Execute(Object... aobjParams) {
            // The URL is read on the calling thread, so a missing or non-String parameter throws
            // from Execute itself and not from the worker.
            final String strUrl = (String) aobjParams[0];

            new Thread(new Runnable() {
                @Override
                public void run() {
                    long latency = -1;
                    try {
                        long nStartTime = System.currentTimeMillis();
                        URL url = new URL(strUrl);
                        // connect() contacts the host, so the value is the time to open the
                        // connection. It is -1 if the URL is malformed or the connection fails.
                        URLConnection urlConn = url.openConnection();
                        urlConn.setUseCaches(false);
                        urlConn.connect();
                        latency = System.currentTimeMillis() - nStartTime;
                    }catch (Exception e) {
                        LogUtil.logError("[LinkSpeedTests] (Execute) Exception: " + e);
                    }

                    // Reported from the worker thread once the connection attempt has ended.
                    EnqueueResult(latency);
                }
            }).start();


            return true;
        }
    }

}
