package com.dortatix.framework.services.device.helpers;

import android.content.Context;

import app.bridge.Promise;
import app.logging.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for a device test that runs by itself once constructed: the constructor starts
 * Execute(data) on a new thread, which may run before the subclass's own field initialisers
 * have. Interim data goes to the caller through Enqueue (a promise event), the final outcome
 * through EnqueueResult (settles the promise).
 * With bRaw the object is handed on as it is; otherwise it is wrapped as {"progress": obj} or
 * {"result": obj}.
 */
public abstract class TestObject {
    public short m_shType;
    public int m_nContext;
    public Context m_ctxContext;
    public Promise m_pmsPromise;

    public TestObject(short shType, int nContext, Context ctxContext, Promise pmsPromise, final Object... aobjData) {
        m_shType = shType;
        m_nContext = nContext;
        m_ctxContext = ctxContext;
        m_pmsPromise = pmsPromise;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (APISupported()) {
                    Execute(aobjData);
                } else {
                    EnqueueResult("notSupported");
                }
            }
        }).start();
    }

    public abstract boolean Execute(Object... aobjData);

    public boolean APISupported() {
        return true;
    }

    public void Enqueue(Object obj) {
        Enqueue(false, obj);
    }

    public void Enqueue(boolean bRaw, Object obj) {
        m_pmsPromise.broadcast(bRaw ? obj : wrap("progress", obj));
    }

    public void EnqueueResult(Object obj) {
        EnqueueResult(false, obj);
    }

    public void EnqueueResult(boolean bRaw, Object obj) {
        m_pmsPromise.succeed(bRaw ? obj : wrap("result", obj));
    }

    private static JSONObject wrap(String key, Object obj) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, obj);
        } catch (JSONException ex) {
            LogUtil.logError("[TestObject] (wrap) Exception: " + ex);
        }
        return json;
    }
}
