/*
 * Measures how long HTTP connections to one URL take and reports the results through the inherited
 * promise. internalExecute starts a Pinger thread; each round races a connect thread against a
 * 3500 ms timeout thread on a shared waiter, broadcasts the round's time as progress, and after
 * all rounds the average of successful times becomes the final result.
 */
package com.dortatix.framework.services.device.execute.executables;

import android.content.Context;
import android.os.Message;

import com.dortatix.framework.services.device.Types.ErrorCode;

import app.logging.LogUtil;
import app.bridge.Promise;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class PingTest extends ExecutableObject {
	public ErrorCode               nErrorCode = ErrorCode.generalError;
	public final JSONObject        jsResult = new JSONObject();


	/**
	 * ping holds the latest measurement in milliseconds, with -1 meaning none; uAllPings and
	 * nNumberOfPingsDone accumulate only successful rounds for the average.
	 */
	public class Pinger implements Runnable{
		public String sUrl = "";
		public int nNumberOfPings = 1;
		public int nNumberOfPingsDone = 0;
		public long ping = -1;
		public long uAllPings = 0;

		public long GetPing(){
			return ping;
		}

		public void SetAmount(int nAmount){
			nNumberOfPings = nAmount;
		}

		public void SetUrl(String sNewUrl){
			sUrl = sNewUrl;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < nNumberOfPings; i++) {
					// The Message serves as a lock and slot: what 0 means still pending and 1
					// means settled, while obj holds the elapsed milliseconds or -1.
					Message msgPingWaiter = Message.obtain();
					msgPingWaiter.what = 0;
					msgPingWaiter.obj = -1L;
					try {
						final Message finalMsgPingWaiter = msgPingWaiter;
						// measure the time to connect to the url
						Thread pingerThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Only the connect is timed, from before the URL is built
									// until connect returns; no response is read.
									long startingTime = System.currentTimeMillis();
									URL url = new URL(sUrl);
									HttpURLConnection connection = (HttpURLConnection)url.openConnection();
									connection.setConnectTimeout(3500);
									connection.setReadTimeout(3500);
									connection.connect();
									long endTime = System.currentTimeMillis();
									synchronized (finalMsgPingWaiter){
										// Whichever of the connect and timeout threads first finds
										// what still 0 writes the value and wakes the waiter; the
										// later one changes nothing.
										if (finalMsgPingWaiter.what == 0){
											finalMsgPingWaiter.what = 1;
											finalMsgPingWaiter.obj = endTime - startingTime;
											nErrorCode = ErrorCode.success;
											finalMsgPingWaiter.notify();
										}
									}
								}
								catch (Exception e)
								{
									LogUtil.logError("PingTest pingerThread iteration Exception: " + e);
								}
							}

						});
						pingerThread.start();

						// release the waiter with no ping after 3500 millis
						Thread timeoutThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(3500);
									synchronized (finalMsgPingWaiter){
										if (finalMsgPingWaiter.what == 0){
											finalMsgPingWaiter.what = 1;
											finalMsgPingWaiter.obj = -1L;
											nErrorCode = ErrorCode.success;
											finalMsgPingWaiter.notify();
										}
									}
								}
								catch (Exception e)
								{
									LogUtil.logError("PingTest-timeoutThread iteration Exception: " + e);
								}
							}

						});
						timeoutThread.start();

						// Checking what before waiting means that if a thread already settled the
						// waiter, this loop does not wait for a notify that has already happened.
						synchronized (msgPingWaiter){
							if (msgPingWaiter.what == 0)
								msgPingWaiter.wait();
						}
					}
					catch (Exception e){
						LogUtil.logError("PingTest Exception: " + e);
					}

					long lPing = (Long) msgPingWaiter.obj;
					ping = lPing;

					// Only times below 3500 ms count: rounds of 120, timeout and 80 ms broadcast
					// 120, -1 and 80 and leave uAllPings 200 with two pings done.
					if (lPing != -1 && lPing < 3500) {
						uAllPings += lPing;
						nNumberOfPingsDone++;
					}
					else
						ping = -1;

					JSONArray info = new JSONArray();
					try {
						JSONObject idContainer = new JSONObject();
						idContainer.put("type", "pingTestProgress");
						idContainer.put("value", ping);
						info.put(0, idContainer);
						enqueue(info);
						Thread.sleep(100);
					}
					catch (Exception e){
						LogUtil.logError("PingTest Exception (Setting progress type & value): " + e);
					}
				}
			} catch (Exception e) {
				LogUtil.logError("PingTest Exception: " + e);
			}

			// The average uses integer division, so 201 over 2 gives 100; if no round succeeded,
			// ping keeps its last value, -1.
			if (nNumberOfPingsDone > 0)
				ping = uAllPings / nNumberOfPingsDone;

			try {
				jsResult.put("value", ping);
			}
			catch (Exception e){
				LogUtil.logError("PingTest Exception (Setting result value): " + e);
			}
			finally {
				enqueueResult(jsResult, nErrorCode);
			}


		}
	}


	public PingTest(short nType, int nContext, Promise promise, Context ctxContext, Object... args) {
		super(nType, nContext, ctxContext, promise, args);
		try {
			jsResult.put("type", "pingTestResult");
		}
		catch (Exception e){
			LogUtil.logError("PingTest Exception (Setting result type): " + e);
		}
	}

	@Override
	public boolean internalExecute(Object... params) {
		try {
			Pinger pingSender = new Pinger();
			// params[0] is the URL and an optional Integer params[1] sets the number of rounds,
			// otherwise one.
			if (params.length > 1 && (params[1].getClass().equals(int.class) || params[1].getClass().equals(Integer.class)))
				pingSender.SetAmount((int)params[1]);
			pingSender.SetUrl((String)params[0]);
			Thread pingerThread = new Thread(pingSender);
			pingerThread.start();
		} catch (Exception e) {
			LogUtil.logError("Execute PingHost Exception: " + e);
		}
		return true;
	}
}
