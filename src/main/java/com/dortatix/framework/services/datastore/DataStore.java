/*
 * Exposes reading and writing of string values, keyed by namespace and key, as bridge methods.
 * Both calls go to the shared DataStoreHandler, and its answers become promises.
 */
package com.dortatix.framework.services.datastore;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.datastore.db.DataStoreHandler;

import java.util.Locale;

import app.bridge.Promise;

public class DataStore extends Service {

    /**
     * Fails with "generalError" whenever the handler returns null. That covers a missing row, a
     * row holding null and any database exception alike.
     */
    public Promise getValue(final String namespace, final String key) {
        Promise result = new Promise();
        String value = DataStoreHandler.getInstance(mContext).getValue(namespace, key);
        if (value == null) {
            result.fail("generalError");
        } else {
            result.succeed(value);
        }
        return result;
    }

    @Override
    public Promise internalServiceInitialize() {
        return Promise.succeeded(Boolean.TRUE);
    }

    @Override
    public void setServiceMethodsMap() {
        // Maps the two request ids to method names. The name and type arrays below list each
        // method's parameters in the same order as its Java signature.
        mServiceMethodsMap.put(IPC.protocol.request.GetDBKeyValue, "getValue");
        mServiceMethodsMap.put(IPC.protocol.request.SetDBKeyValue, "setValue");

        mNativeMethodParamNames.put("getValue", new String[]{"namespace", "key"});
        mNativeMethodParamNames.put("setValue", new String[]{"namespace", "key", "value"});

        mNativeMethodParamTypes.put("getValue", new Class[]{String.class, String.class});
        mNativeMethodParamTypes.put("setValue", new Class[]{String.class, String.class, String.class});
    }

    @Override
    public void setServiceName() {
        mServiceName = "dataStore";
    }

    public Promise setValue(final String namespace, final String key, final String value) {
        Promise promise = new Promise();
        DataStoreHandler.DBResults result = DataStoreHandler.getInstance(mContext).setValue(namespace, key, value);
        final String TAG = "[DataStore] (setValue)";
        String message = TAG + " result: " + result;
        // On success the promise resolves with the lowercased enum name, so callers see "inserted"
        // or "modified". Locale.ROOT keeps that case mapping the same on every device locale.
        if (result == DataStoreHandler.DBResults.Error) {
            promise.fail("generalError");
        } else {
            promise.succeed(result.name().toLowerCase(Locale.ROOT));
        }

        return promise;
    }
}
