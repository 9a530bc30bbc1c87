/*
 * Base for asynchronous device operations that report back through a Promise. A subclass
 * implements internalExecute; execute runs it on a new thread when apiSupported allows, and
 * otherwise settles the promise straight away with a notSupported result.
 */
package com.dortatix.framework.services.device.execute.executables;

import android.content.Context;

import com.dortatix.framework.services.device.Types.ErrorCode;

import app.bridge.Promise;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ExecutableObject {
	public short         mExecuteType = 0;
	public Context       m_ctxContext = null;
	public Object[]      mExecuteParams = null;
	public Promise       mPromise = null;
	public int           m_nContext;

	abstract public boolean     internalExecute(Object... args);

	public      ExecutableObject(short nType, int nContext, Context ctxContext, Promise promise, Object... args) {
		m_ctxContext = ctxContext;
		m_nContext = nContext;
		mPromise = promise;
		mExecuteType = nType;
		mExecuteParams = args;
	}

	public boolean apiSupported() {
		return true;
	}

	/**
	 * Each call starts a fresh thread, so internalExecute must not block the caller's thread and
	 * can report at any time.
	 */
	public void execute() {
		if(apiSupported()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					internalExecute(mExecuteParams);
				}
			}).start();
		} else {
			enqueueResult(new JSONObject(), ErrorCode.notSupported);
		}
	}

	/**
	 * Sends {"progress": args} as a broadcast; the finally sends the object even when put fails.
	 */
	public     void enqueue(Object args) {
		JSONObject  obj = new JSONObject();
		try {
			/* This is just a generic enqueue progress function. */
			obj.put("progress", args);
		} catch (JSONException e) {
		} finally {
			mPromise.broadcast(obj);
		}
	}

	/**
	 * Adds the error code's ordinal to the caller's object, wraps it as {"result": ...}, and
	 * settles the promise in finally so it is always answered.
	 */
	public     void enqueueResult(JSONObject idResultObject, ErrorCode errorCode) {
		JSONObject  idResultEnvelope = new JSONObject();
		try {
			/* Always have errorCode */
			idResultObject.put("errorCode", errorCode.ordinal());

			/* This is just a generic enqueue result function. */
			idResultEnvelope.put("result", idResultObject);
		} catch (JSONException e) {
		} finally {
			mPromise.succeed(idResultEnvelope);
		}
	}
}
