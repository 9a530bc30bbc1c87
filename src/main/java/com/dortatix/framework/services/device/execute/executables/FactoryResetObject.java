/*
 * Requests a factory reset through DevicePolicyManager and reports the outcome through the
 * inherited promise. The constructor starts a looper thread that owns a Handler; internalExecute
 * waits until that handler exists, then either sends it a message directly when this app is an
 * active device admin, or starts the admin activity with the handler's Messenger. The handler
 * performs the wipe, reports, and quits its looper, so it handles one message.
 */
package com.dortatix.framework.services.device.execute.executables;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dortatix.framework.services.device.Types.ErrorCode;
import com.dortatix.framework.services.device.execute.MceAdminReceiver;

import app.logging.LogUtil;
import app.bridge.Promise;

import org.json.JSONObject;

public class FactoryResetObject extends ExecutableObject {
	public final JSONObject mResult;
	public boolean mWipeUserData = false;
	public final ComponentName mCompName;
	public final DevicePolicyManager mDpmService;
	public Messenger mMessageHandlerWrapper;
	public Handler mMessageHandler;
	/**
	 * Counted down once the handler and Messenger are assigned on the looper thread, so
	 * internalExecute never reads them as null.
	 */
	public final java.util.concurrent.CountDownLatch mHandlerReady = new java.util.concurrent.CountDownLatch(1);

	public FactoryResetObject(short nType, int nContext, Promise promise, Context ctxContext, Object... args) {
		super(nType, nContext, ctxContext, promise, args);
		mResult = new JSONObject();
		// An optional first argument, cast to boolean, selects wiping external storage as well;
		// with no arguments the flags stay 0.
		if(args.length > 0)
			mWipeUserData = (boolean) args[0];

		mCompName = new ComponentName(m_ctxContext.getPackageName(), "com.dortatix.framework.services.device.execute.MceAdminReceiver");
		mDpmService = (DevicePolicyManager) m_ctxContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();

				mMessageHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// The result starts as generalError with value "cancelled" and changes to
						// success only after wipeData returns, so a missing admin or any exception
						// is reported as cancelled.
						ErrorCode errorCode = ErrorCode.generalError;
						try {
							mResult.put("value", "cancelled");

							boolean isAdmin = mDpmService.isAdminActive(mCompName);
							int wipeUserDataFlags = 0;
							if(mWipeUserData) {
								// From API level 28 the eSIM flag is added to the external-storage
								// flag.
								if(Build.VERSION.SDK_INT >= 28)
									wipeUserDataFlags = DevicePolicyManager.WIPE_EXTERNAL_STORAGE | DevicePolicyManager.WIPE_EUICC;
								else
									wipeUserDataFlags = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
							}

							if(isAdmin) {
								mDpmService.wipeData(wipeUserDataFlags);
								errorCode = ErrorCode.success;
								mResult.put("value", "success");
							}
						} catch (Exception e) {
							LogUtil.logDebugAlt("[SystemExecutes] Exception (handleMessage):" + e);
						} finally {
							enqueueResult(mResult, errorCode);
							// quitSafely ends Looper.loop on this thread, so after reporting once
							// the looper thread finishes.
							Looper.myLooper().quitSafely();
						}

						return true;
					}
				});

				mMessageHandlerWrapper = new Messenger(mMessageHandler);
				mHandlerReady.countDown();
				Looper.loop();
			}
		}).start();
	}

	@Override
	public boolean internalExecute(Object... args) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks this worker thread, not the caller, until the looper thread has
					// created the handler.
					mHandlerReady.await();
					mResult.put("type", mExecuteType);
					boolean isAdmin = mDpmService.isAdminActive(mCompName);
					// Without active admin rights the handler only runs once a message reaches it
					// through the Messenger passed to the admin activity.
					if(!isAdmin) {
						startAdminActivity();
					} else
						mMessageHandler.sendMessage(new Message());
				} catch (Exception e) {
					LogUtil.logDebugAlt("[SystemExecutes] Exception (Execute):" + e);
				}
			}
		}).start();

		return true;
	}

	private void startAdminActivity() {
		Intent intent = new Intent(m_ctxContext, MceAdminReceiver.AdminActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extra = new Bundle();
		extra.putParcelable("backwardsHandler", mMessageHandlerWrapper);
		intent.putExtras(extra);
		m_ctxContext.startActivity(intent);
	}
}
