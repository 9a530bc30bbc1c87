/*
 * Keeps named key-value configuration stores as JSON files under the app files directory's
 * "configuration" folder, and refreshes them from a remote sync endpoint. Every read goes through
 * getPreferenceStore, which parses the whole file. The typed getters wrap the result as
 * {"values":[{"value":…,"errorCode":0|1}]} in a promise that always succeeds, and a write rewrites
 * the whole file. internalServiceInitialize must run first: it loads the endpoint URL and interval
 * from the "services_configuration" store and registers the service-monitor callback that
 * completes syncInitialization and syncInitialization2 when Host and Auth start. sync waits on
 * both promises, then chains the auth token, the host identifiers, the checkAvailableUpdates POST
 * and applyConfigurations, which overwrites the store files.
 */
package com.dortatix.framework.services.configuration;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.device.helpers.utils.FileUtils;
import com.dortatix.framework.services.device.helpers.utils.HttpUtils;
import com.dortatix.framework.services.host.Host;

import app.bridge.Promise;
import app.bridge.ServiceResponse;
import app.logging.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Configuration service provides an interface for obtaining stored local configurations.
 * This service can also check for dynamic updates from an external source.
 */
public class Configuration extends Service {

    /**
     * The "services_configuration" store holds this service's own settings;
     * internalServiceInitialize reads its "serviceURL" key and its intervalTime key.
     */
    public final String CONFIGURATION_SERVICE_STORE_NAME       = "services_configuration",
                        CONFIGURATION_FILE_PREF_INTERVAL_KEY   = "intervalTime";

    /**
     * Passed as the timeout to HttpUtils for the sync POST made through getDiffDomains.
     */
    public final int mDefaultHttpConnectionTimeout = 10000;

    /**
     * Completed by the monitor callback when Host reports STARTED; sync proceeds only after both
     * this and syncInitialization2 have succeeded.
     */
    public Promise syncInitialization  = new Promise();
    /**
     * Completed by the monitor callback when Auth reports STARTED, the second precondition for
     * sync.
     */
    public Promise syncInitialization2 = new Promise();


    // Configuration service base URL
    public String mConfigurationServiceURL;

    /**
     * Chunk size of the copy loop in downloadFile; each read writes only bytesRead bytes, so a
     * short final chunk is handled.
     */
    public final int BUFFER_SIZE = 4096;

    /**
     * Replaced at initialization by the stored intervalTime when that read yields a value other
     * than -1.
     */
    public long mTimerInterval = 3600;

    /**
     * Each IPC request name maps to a method name, and each method name gets parallel arrays of
     * parameter names and parameter types. The arrays must stay in the same order as the Java
     * signature, e.g. setPreferenceStoreValue is (String, String, Object, boolean).
     */
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.GET_VALUE,"getPreferenceStoreValue");
        mServiceMethodsMap.put(IPC.protocol.request.SET_VALUE,"setPreferenceStoreValue");
        mServiceMethodsMap.put(IPC.protocol.request.SYNC, "sync");
        mServiceMethodsMap.put(IPC.protocol.request.GET_STORE, "getPreferenceStoreIPC");
        mNativeMethodParamNames.put("getPreferenceStoreValue", new String[]{"configurationStoreName", "configurationStoreKey"});
        mNativeMethodParamNames.put("setPreferenceStoreValue", new String[]{"configurationStoreName", "configurationStoreKey", "configurationStoreValue", "updateWebService"});
        mNativeMethodParamNames.put("sync", new String[]{"domains", "identifiers", "domainsVersions"});
        mNativeMethodParamNames.put("getPreferenceStoreIPC", new String[]{"configurationStoreName"});
        // Types are positional partners of the names above; sync's domains arrive as a JSONArray
        // while identifiers and domainsVersions arrive as JSONObjects.
        mNativeMethodParamTypes.put("getPreferenceStoreValue", new Class[]{String.class, String.class});
        mNativeMethodParamTypes.put("setPreferenceStoreValue", new Class[]{String.class, String.class, Object.class, boolean.class});
        mNativeMethodParamTypes.put("sync", new Class[]{JSONArray.class, JSONObject.class, JSONObject.class});
        mNativeMethodParamTypes.put("getPreferenceStoreIPC", new Class[]{String.class});
    }

    @Override
    public void setServiceName() {
        mServiceName = "configuration";
    }

    @Override
    public Promise internalServiceInitialize() {

        // The directory is created before any store is read, so the later writes into
        // "configuration" have a parent folder.
        this.createConfigDirectory();

        // The monitor reports either an "initial" event carrying a status map for all services, or
        // a "change" event for one service. Only Host and Auth reaching STARTED is turned into a
        // signal for sync.
        ServiceManager.getInstance().monitor().onEvent(new Promise.Callback() {
            @Override
            public void onTrigger(Object value) {
                JSONObject response = new JSONObject();
                // If the event value is not a JSONObject, the cast throws and the empty object
                // stays, so its name is "" and neither promise is completed.
                try{
                    response = (JSONObject)value;
                } catch(Exception e) {
                }
                Boolean syncHost = false;
                Boolean syncAuth = false;

                String event = response.optString("name");
                if(event == "initial") {
                    // startup event
                    Object obj = response.opt("status");
                    if(obj == null) {
                        return;
                    }
                    // The cast assumes "status" holds a HashMap keyed by service name ("Host",
                    // "Auth").
                    HashMap<String, ServiceManager.ServiceStatus> serviceStatuses = (HashMap<String, ServiceManager.ServiceStatus>)obj;
                    ServiceManager.ServiceStatus hostServiceStatus = serviceStatuses.get("Host");
                    if(hostServiceStatus != null && hostServiceStatus == ServiceManager.ServiceStatus.STARTED) {
                        syncHost = true;
                    }
                    ServiceManager.ServiceStatus authServiceStatus = serviceStatuses.get("Auth");
                    if(authServiceStatus != null && authServiceStatus == ServiceManager.ServiceStatus.STARTED) {
                        syncAuth = true;
                    }
                } else if(event == "change") {
                    // regular change event
                    String service = response.optString("service");
                    // Changes of any service other than Host or Auth are ignored.
                    if(service != "Host" && service != "Auth") {
                        return;
                    }
                    Object obj = response.opt("changedTo");
                    if(obj == null) {
                        return;
                    }
                    // The cast assumes "changedTo" holds a ServiceStatus value; statuses other
                    // than STARTED complete nothing.
                    ServiceManager.ServiceStatus newStatus = (ServiceManager.ServiceStatus)obj;
                    if(newStatus == ServiceManager.ServiceStatus.STARTED) {
                        if(service == "Host") {
                            syncHost = true;
                        } else if(service == "Auth") {
                            syncAuth = true;
                        }
                    }
                }

                // Each flag completes its own promise, so Host and Auth may start in either order
                // and across separate events.
                if(syncHost) {
                    syncInitialization.succeed(null);
                }
                if(syncAuth){
                    syncInitialization2.succeed(null);
                }
            }
        });

        // Any exception while unwrapping or casting leaves mConfigurationServiceURL unchanged.
        // checkAvailableUpdates builds its POST URL from this field.
        getPreferenceStoreStringValue(CONFIGURATION_SERVICE_STORE_NAME, "serviceURL").onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object value) {
                try {
                    Configuration.this.mConfigurationServiceURL = (String)ServiceResponse.wrap((JSONObject)value).getResponseValue();
                } catch (Exception exception){
                }
            }
        });

        try {
            getPreferenceStoreIntValue(CONFIGURATION_SERVICE_STORE_NAME, CONFIGURATION_FILE_PREF_INTERVAL_KEY).onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object value) {
                    // -1 is also the value the int getter reports for a missing store or key, so a
                    // failed read leaves mTimerInterval at its default of 3600.
                    int interval = -1;
                    try {
                        interval = (Integer)ServiceResponse.wrap((JSONObject)value).getResponseValue();
                    } catch (Exception exception) {
                    }
                    if (interval != -1) {
                        Configuration.this.mTimerInterval = interval;
                    }
                }
            });
        } catch (Exception e) {
        }

        // Initialization reports success whatever the outcome of the two reads above.
        return Promise.succeeded(Boolean.TRUE);
    }

    /**
     * Read-modify-write of a whole store. The current content is loaded, the key is set, and the
     * file is rewritten. For example, a store {"a":1} given b=2 becomes {"a":1,"b":2}. The promise
     * always succeeds: the value is true with errorCode 0 after the write, or false with errorCode
     * 1 when any step throws.
     */
    private Promise addPreferenceStoreValue(String configurationStoreName, String configurationStoreKey, Object configurationStoreValue, boolean updateWebService){

        Promise serviceInfoPromise = new Promise();
        JSONObject returnObj = new JSONObject();
        JSONArray values = new JSONArray();

        FileOutputStream outputStream = null;

        // getPreferenceStore returns null for a missing file and for content that does not parse.
        // In both cases the rewritten store holds only the new key.
        JSONObject configurationStoreJSON = getPreferenceStore(configurationStoreName);
        if(configurationStoreJSON == null){
            configurationStoreJSON = new JSONObject();
        }

        try{
            configurationStoreJSON.put(configurationStoreKey, configurationStoreValue);
            File file = getPreferenceStoreFile("configuration", configurationStoreName);
            // FileOutputStream opened without append truncates the file, so the serialized store
            // replaces all previous content.
            outputStream = new FileOutputStream(file);
            outputStream.write(configurationStoreJSON.toString().getBytes());

            Boolean storeOK = true;
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 0);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }
        catch(Exception e){
            if(outputStream != null){
                try{
                    outputStream.close();
                }catch (IOException exception){
                }
            }

            Boolean storeOK = false;
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }
        finally {
            if(outputStream != null){
                try{
                    outputStream.close();
                }catch (IOException exception){
                }
            }
        }

        return serviceInfoPromise;

    }

    /**
     * Creates an empty store file in the "config" directory. createNewFile yields true when the
     * file was created and false when it already existed; both cases report errorCode 0, and only
     * an IOException reports false with errorCode 1.
     */
    private Promise createNewPreferenceStore(String configurationStoreName){

        Promise serviceInfoPromise = new Promise();
        JSONObject returnObj        = new JSONObject();
        JSONArray values = new JSONArray();

        try {

            File file = getPreferenceStoreFile("config", configurationStoreName);
            Boolean storeOK = file.createNewFile();

            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 0);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }
        catch(IOException e){

            Boolean storeOK = false;
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }

        return serviceInfoPromise;
    }

    /**
     * Boolean getter. A missing store, a missing key, or a value org.json cannot read as boolean
     * all resolve to value false with errorCode 1, so errorCode is the only way to tell a failure
     * from a stored false. org.json getBoolean also accepts the strings "true" and "false".
     */
    public Promise getPreferenceStoreBoolValue(String configurationStoreName, String configurationStoreKey){

        Promise serviceInfoPromise = new Promise();
        JSONObject returnObj        = new JSONObject();
        JSONArray values = new JSONArray();
        JSONObject configurationStoreObject = getPreferenceStore(configurationStoreName);

        if(configurationStoreObject == null){
            Boolean storeOK = false;
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
            return serviceInfoPromise;
        }

        try{
            Boolean storeOK = configurationStoreObject.getBoolean(configurationStoreKey);

            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 0);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }
        catch (JSONException e) {

            Boolean storeOK = false;
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }

        return serviceInfoPromise;
    }

    /**
     * Int getter with -1 as its failure value. A stored -1 and a failure differ only in errorCode.
     * org.json getInt converts numbers and numeric strings, e.g. 3600 or "3600" both yield 3600.
     */
    public Promise getPreferenceStoreIntValue(String configurationStoreName, String configurationStoreKey){

        Promise serviceInfoPromise = new Promise();
        JSONObject returnObj        = new JSONObject();
        JSONArray values = new JSONArray();
        JSONObject configurationStoreObject = getPreferenceStore(configurationStoreName);

        if(configurationStoreObject == null){
            Integer storeOK = -1;
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
            return serviceInfoPromise;
        }

        try{
            Integer storeOK = configurationStoreObject.getInt(configurationStoreKey);

            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 0);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }
        catch (JSONException e) {

            Integer storeOK = -1;
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }
            serviceInfoPromise.succeed(returnObj);
        }

        return serviceInfoPromise;
    }

    /**
     * String getter with "" as its failure value. checkAvailableUpdates reads "value" from this
     * wrapper without looking at errorCode.
     */
    public Promise getPreferenceStoreStringValue(String configurationStoreName, String configurationStoreKey){

        Promise serviceInfoPromise = new Promise();
        JSONObject returnObj        = new JSONObject();
        JSONArray values = new JSONArray();
        JSONObject configurationStoreObject = getPreferenceStore(configurationStoreName);

        if(configurationStoreObject == null){
            String storeOK = "";
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
            return serviceInfoPromise;
        }

        try{
            String storeOK = configurationStoreObject.getString(configurationStoreKey);

            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 0);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }
        catch (JSONException e) {

            String storeOK = "";
            try {
                JSONObject innerObj = new JSONObject();
                innerObj.put("value", storeOK);
                innerObj.put("errorCode", 1);
                values.put(innerObj);
                returnObj.put("values", values);
            } catch (JSONException exception2) {
                LogUtil.logDebugAlt("[ServiceResponse] Exception (generateResponse): " + exception2.getClass().getSimpleName());
            }

            serviceInfoPromise.succeed(returnObj);
        }

        return serviceInfoPromise;
    }

    /**
     * mkdir creates only the last directory level and returns false rather than throwing when the
     * folder already exists; the result is not checked.
     */
    private void createConfigDirectory(){
        File directory = new File(mContext.getFilesDir() + "/configuration");

        try {
            directory.mkdir();
        }
        catch(Exception e){
        }
    }

    /**
     * Builds <filesDir>/<directoryName>/<name>.json and hands it to
     * FileUtils.validateFilenameInDir along with the directory. Its IOException propagates, and
     * each caller treats it as a failed read or write.
     */
    private File getPreferenceStoreFile(String directoryName, String configurationStoreName) throws IOException {
        String storeDir = mContext.getFilesDir() + "/" + directoryName;
        return new File(FileUtils.validateFilenameInDir(storeDir + "/" + configurationStoreName + ".json", storeDir));
    }

    /**
     * Returns the parsed store, or null when the path is rejected, the file is missing, or reading
     * or parsing throws. Callers use null to mean "no such store".
     */
    private JSONObject getPreferenceStore(String configurationStoreName){

        JSONObject returnObj  = null;
        File jsFile;
        try {
            jsFile = getPreferenceStoreFile("configuration", configurationStoreName);
        } catch (IOException exception) {
            return returnObj;
        }
        if (jsFile.exists()) {
            FileReader fileReader = null;
            BufferedReader br = null;
            try {
                StringBuilder sb = new StringBuilder();
                fileReader = new FileReader(jsFile);
                br = new BufferedReader(fileReader);
                String line;
                // Lines are rejoined with '\n'; between JSON tokens this is only whitespace, so
                // the parse result is the same as for the raw file.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }

                // Only a zero-length file gives "" and reads as an empty store. A file holding
                // just one empty line gives "\n", which fails to parse and yields null.
                if(sb.toString().equals("")){
                    returnObj = new JSONObject();
                }
                else{
                    returnObj = new JSONObject(sb.toString());
                }
            } catch (Exception e) {
            }

            finally {
                // Closing the BufferedReader also closes the FileReader it wraps, so the second
                // close finds it already closed.
                try {
                    if (br != null){
                        br.close();
                    }
                    if(fileReader != null){
                        fileReader.close();
                    }
                } catch (IOException exception) {
                    LogUtil.logDebugAlt("[Configuration] failed to close readers " + exception);
                }
            }
        }

        return returnObj;
    }

    /**
     * Runs on a new thread and resolves the returned promise with the server's diffDomains object,
     * or null when the request or response handling fails. The request body is
     * {"domains":[…],"returnData":true} plus "identifiers", "domainsVersions" and "checksums" when
     * present. headers is the auth result and must carry "token".
     */
    final Promise checkAvailableUpdates(final JSONArray domains, final JSONObject identifiers, final JSONObject domainsVersions, final JSONObject headers) {
        final Promise promise = new Promise();

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject request = new JSONObject();

                // The array is sized to domains so that result i of Promise.all belongs to domain
                // i; each domain's stored "__checksum" key is read.
                Promise[] checkSumsPromise = new Promise[domains.length()];
                for (int i = 0; i < domains.length(); i++) {
                    try {
                        checkSumsPromise[i] = getPreferenceStoreStringValue(domains.getString(i), "__checksum");
                    } catch(JSONException e) {
                        LogUtil.logError("Configuration service: checkAvailableUpdate: ", e);
                    }
                }

                // Promise.all delivers the results as an Object[] in the same order as the input
                // promises.
                Promise.all(checkSumsPromise).onSuccess(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object responses) {
                        JSONObject checksums = new JSONObject();
                        Object[] results = (Object[]) responses;

                        for (int i = 0; i < results.length; i++) {
                            JSONObject res;
                            String checksum = null;
                            try {
                                res = (JSONObject) results[i];

                                // errorCode is not checked. A domain whose store or checksum key
                                // is missing still has a "value" of "", so it is sent as
                                // {"domain":""} in checksums.
                                if (res.has("values"))  {
                                    JSONArray valuesArray = res.getJSONArray("values");

                                    if (valuesArray.length() > 0) {
                                        JSONObject values = valuesArray.getJSONObject(0);

                                        if (values.has("value")) {
                                            checksum = values.getString("value");
                                        }
                                    }
                                }

                                if (checksum != null) {
                                    checksums.put(domains.getString(i), checksum);
                                }
                            } catch (JSONException e) {
                                LogUtil.logError(
                                        "Configuration: checkAvailableUpdates: ", e);
                            }
                        }

                        try {
                            request.put("domains", domains);
                            request.put("returnData", true);

                            // Identifiers are sent even when the object is empty, while
                            // domainsVersions and checksums are left out when they are empty.
                            if (identifiers != null) {
                                request.put("identifiers", identifiers);
                            }

                            if (domainsVersions != null && domainsVersions.length() > 0) {
                                request.put("domainsVersions", domainsVersions);
                            }

                            if (checksums.length() > 0) {
                                request.put("checksums", checksums);
                            }
                        } catch (JSONException e) {
                            LogUtil.logError("Configuration: checkAvailableUpdates: ", e);
                        }

                        JSONObject updatedDomains = getDiffDomains(mConfigurationServiceURL + "/v2/sync/", request.toString(), headers, mDefaultHttpConnectionTimeout);
                        promise.succeed(updatedDomains);
                    }
                });
            }
        }).start();

        return promise;
    }

    /**
     * Each top-level key names a store, and its value is serialized and overwrites
     * <filesDir>/configuration/<key>.json. For example, {"ui":{"theme":"dark"}} writes ui.json
     * containing {"theme":"dark"}. A store that fails is skipped, and the promise succeeds with
     * null before returning.
     */
    final Promise applyConfigurations(JSONObject updateConfigurations) {
        Promise promise = new Promise();
        String configurationRootDir = mContext.getFilesDir() + File.separator + "configuration";

        Iterator<String> configurationKeys = updateConfigurations.keys();

        while (configurationKeys.hasNext()) {
            String name = configurationKeys.next();
            String filename = configurationRootDir + File.separator + name + ".json";
            File configurationFile;
            FileOutputStream outputStream = null;

            try {
                try {
                    // The IOException from path validation is rethrown as a plain Exception so
                    // that the single catch below skips this store.
                    configurationFile = new File(FileUtils.validateFilenameInDir(filename, configurationRootDir));
                } catch (IOException ioError) {
                    throw new Exception(ioError.getMessage());
                }

                // mkdirs also creates the "configuration" folder if it is missing, so a first sync
                // works without createConfigDirectory having run.
                configurationFile.getParentFile().mkdirs();

                // toString of a JSONObject value yields its JSON text, while a plain string value
                // is written as-is without quotes.
                String configurationData = updateConfigurations.get(name).toString();
                outputStream = new FileOutputStream(configurationFile, false);
                outputStream.write(configurationData.getBytes());
            } catch (Exception e) {
                // a store that cannot be written is skipped
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception closeError) {
                        LogUtil.logError("[Configuration] (applyConfigurations) failed to close outputStream " + closeError);
                    }
                }
            }
        }

        promise.succeed(null);
        return promise;
    }

    /**
     * The download runs on a one-thread executor, but future.get blocks the caller until it ends,
     * so the returned promise is already settled. outputFile receives the chosen save path.
     */
    public Promise downloadFile(final String downloadURL, final String saveDir, final StringBuilder outputFile) {
        Promise downloadPromise = new Promise();
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                Boolean result = Boolean.FALSE;

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(downloadURL).openConnection();
                    int responseCode = connection.getResponseCode();

                    // Only a 200 reply proceeds to a download; any other code leaves result FALSE.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String fileName = "";
                        String disposition = connection.getHeaderField("Content-Disposition");
                        // Any Content-Disposition value containing ".." is rejected before a name
                        // is taken from it, so the download is abandoned.
                        if (disposition != null && disposition.contains("..")) {
                            throw new Exception("Illegal filename");
                        }
                        connection.getContentType();
                        connection.getContentLength();

                        // The name is the text after 'filename="' with the last character dropped
                        // as the closing quote. For 'attachment; filename="a.zip"', index is 12,
                        // so substring(22, len-1) gives a.zip. If the disposition starts with
                        // "filename=" (index 0) or has none, fileName stays "".
                        if (disposition != null) {
                            // file name follows 'filename="' in the header
                            int index = disposition.indexOf("filename=");
                            if (index > 0) {
                                fileName = disposition.substring(index + 10, disposition.length() - 1);
                            }
                        } else {
                            // Without a disposition header the last URL path segment is used, e.g.
                            // …/files/data.bin gives data.bin, including any query string after
                            // it.
                            fileName = downloadURL.substring(downloadURL.lastIndexOf("/") + 1, downloadURL.length());
                        }

                        inputStream = connection.getInputStream();
                        String saveFilePath = saveDir + File.separator + fileName;
                        // The path is appended before validation and writing, so outputFile holds
                        // it even when the download later fails.
                        outputFile.append(saveFilePath);

                        File file;
                        try {
                            file = new File(FileUtils.validateFilenameInDir(saveFilePath, saveDir));
                        } catch (IOException ioError) {
                            LogUtil.logDebugAlt("[Configuration] Exception (downloadFile): " + ioError);
                            throw new Exception(ioError.getMessage());
                        }

                        // An existing file is not overwritten, yet the call still returns TRUE.
                        if (!file.exists()) {
                            outputStream = new FileOutputStream(saveFilePath);
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        LogUtil.logDebugAlt("File downloaded");
                        result = Boolean.TRUE;
                    } else {
                        LogUtil.logDebugAlt("No file to download. Server replied HTTP code: " + responseCode);
                    }

                    connection.disconnect();
                } catch (Exception e) {
                    LogUtil.logError("[Configuration] (downloadFile) Exception: " + e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException closeError) {
                            LogUtil.logError("[Configuration] (downloadFile) failed to close inputStream " + closeError);
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException closeError) {
                            LogUtil.logError("[Configuration] (downloadFile) failed to close outputStream " + closeError);
                        }
                    }
                }

                // The callable returns TRUE only when the file was saved or already present.
                // Errors and non-200 replies return FALSE, which fails the download promise.
                return result;
            }
        });

        try {
            // Interruption or an exception thrown out of the callable also fails the promise with
            // null.
            Boolean downloaded = future.get();
            if (Boolean.TRUE.equals(downloaded)) {
                downloadPromise.succeed(downloaded);
            } else {
                downloadPromise.fail(null);
            }
        } catch (Exception e) {
            downloadPromise.fail(null);
        }
        // Each call creates its own executor and shuts it down after the single task.
        executor.shutdown();

        return downloadPromise;
    }

    /**
     * Posts httpDataBody as JSON with a bearer token taken from headers.token, and returns
     * response.data.diffDomains. It returns null for an empty body, a missing token, a request
     * error, or a response without those fields.
     */
    public JSONObject getDiffDomains(String urlString, String httpDataBody, JSONObject headers, int timeout) {
        JSONObject diffDomains = null;

        try {
            if (httpDataBody == null || httpDataBody.isEmpty()) {
                return diffDomains;
            }

            JSONObject response;
            Map<String, String> httpHeaders = Collections.synchronizedMap(new HashMap<String, String>());
            httpHeaders.put("Content-Type", "application/json");
            httpHeaders.put("Accept", "application/json");
            httpHeaders.put("Authorization", "Bearer " + headers.getString("token"));
            response = HttpUtils.httpPostAndGetResponse(urlString, timeout, HttpUtils.HttpRequestMethods.POST, httpHeaders, httpDataBody);

            JSONObject data = response.getJSONObject("data");
            diffDomains = data.getJSONObject("diffDomains");

        } catch (Exception e) {
            return diffDomains;
        }

        return diffDomains;
    }

    /**
     * IPC entry for SET_VALUE; updateWebService is passed through to addPreferenceStoreValue.
     */
    public Promise setPreferenceStoreValue(String configurationStoreName, String configurationStoreKey, Object configurationStoreValue, boolean updateWebService){
        return addPreferenceStoreValue(configurationStoreName, configurationStoreKey, configurationStoreValue, updateWebService);
    }

    /**
     * Unlike the typed getters, this resolves with {"value": raw stored value} and with null when
     * the store or key is missing; it never fails.
     */
    public Promise getPreferenceStoreValue(String configurationStoreName, String configurationStoreKey){

        Promise serviceInfoPromise = new Promise();

        JSONObject configurationStoreObject = getPreferenceStore(configurationStoreName);
        JSONObject errorObject = null;

        if(configurationStoreObject != null){
            try {
                errorObject = new JSONObject().put("value", configurationStoreObject.get(configurationStoreKey));
            } catch (JSONException e) {
            }
        }

        serviceInfoPromise.succeed(errorObject);

        return serviceInfoPromise;
    }

    /**
     * IPC entry for GET_STORE. It resolves with {"store": whole store object} and fails with null
     * when the store is missing or does not parse.
     */
    public Promise getPreferenceStoreIPC(String configurationStoreName) {
        Promise ipcPromise = new Promise();
        JSONObject jsonResponse = new JSONObject();

        try {
            JSONObject configurationStoreObject = getPreferenceStore(configurationStoreName);
            if (configurationStoreObject == null) {
                ipcPromise.fail(null);
            } else {
                jsonResponse.put("store", configurationStoreObject);
                ipcPromise.succeed(jsonResponse);
            }
        } catch (JSONException jsonException) {
            ipcPromise.fail(null);
        }

        return ipcPromise;
    }

    /**
     * Synchronize a single domain
     * @param domain string indicating domain to sync
     * @return Promise
     */
    public Promise sync(String domain) {
        // Syncs one domain with empty identifiers and no domain versions.
        JSONArray domains = new JSONArray();
        domains.put(domain);
        return sync(domains, new JSONObject(), new JSONObject());
    }

    /**
     * The promise fails when the auth token or host identifiers cannot be obtained, or when
     * merging identifiers fails. Otherwise it succeeds after any returned configurations have been
     * written.
     */
    public Promise sync(final JSONArray domains, final JSONObject identifiers, final JSONObject domainsVersions) {
        final Promise promise = new Promise();
        // Domain versions are processed once at call time, before the wait for Host and Auth.
        final JSONObject domainVersionsProcessed = ConfigurationUtils.ProcessDomainVersions(domains, domainsVersions, mContext);

        // Wait until the Host and Auth services have started
        Promise.all(syncInitialization, syncInitialization2).onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object value) {
                Auth authSerivice = (Auth)ServiceManager.getService("auth");
                if (authSerivice != null) {
                    // The token result object is later passed as the headers argument of
                    // checkAvailableUpdates, which reads its "token" field.
                    Promise authResults = authSerivice.getAuthToken();
                    authResults.onSuccess(new Promise.Callback(){
                        @Override
                        public void onTrigger(Object authResults) {
                            Host hostService = (Host)ServiceManager.getService("host");
                            if (hostService != null) {
                                final JSONObject authResultsObject = (JSONObject) authResults;
                                Promise identifiersPromise = hostService.getIdentifiers();
                                identifiersPromise.onSuccess(new Promise.Callback(){
                                    @Override
                                    public void onTrigger(Object identifiers_host) {
                                        JSONObject identifiers_array = null;
                                        // Host identifiers may arrive wrapped as {"value":{…}} and
                                        // are unwrapped. A non-object result becomes an empty
                                        // object.
                                        if( identifiers_host != null && identifiers_host instanceof JSONObject) {
                                            identifiers_array = (JSONObject) identifiers_host;
                                            if(identifiers_array.has("value")) {
                                                try {
                                                    // If "value" is not an object, getJSONObject throws
                                                    // and identifiers_array keeps the outer object.
                                                    identifiers_array = identifiers_array.getJSONObject("value");
                                                } catch(JSONException e) {
                                                    LogUtil.logError("Configuration service: " +
                                                            "sync: getIdentifiers.onDone: value field in identifiers does not exist: ", e);
                                                }
                                            }
                                        }

                                        if(identifiers_array == null) {
                                            identifiers_array = new JSONObject();
                                        }

                                        JSONObject identifiers_combined = new JSONObject();

                                        // Merge the identifiers obtained through the service call with the identifiers
                                        // passed through the sync call
                                        JSONObject a[] = {identifiers_array, identifiers};
                                        // Host identifiers are copied first and the caller's
                                        // second, so the caller wins on a shared key. For example,
                                        // host {"device":"x"} and caller {"device":"y"} give "y".
                                        // The caller's identifiers must be non-null because keys()
                                        // is called on them.
                                        for(int i = 0; i < a.length; i++) {
                                            JSONObject cur_ident = a[i];
                                            Iterator<String> keys = cur_ident.keys();

                                            while(keys.hasNext()) {
                                                String key = keys.next();
                                                try {
                                                    identifiers_combined.put(key, cur_ident.get(key));
                                                } catch (JSONException e) {
                                                    LogUtil.logError("Configuration service: " +
                                                            "sync: error merging identifiers");
                                                    promise.fail(null);
                                                    return;
                                                }
                                            }
                                        }

                                        // diffDomains is null when the server call or response
                                        // parsing failed, and a JSONObject of store name to store
                                        // content otherwise.
                                        checkAvailableUpdates(domains, identifiers_combined, domainVersionsProcessed, authResultsObject).onSuccess(new Promise.Callback<JSONObject>() {
                                            @Override
                                            public void onTrigger(final JSONObject diffDomains) {
                                                // A separate thread performs the file writes, so
                                                // they do not run on the thread delivering the
                                                // update result.
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        if (diffDomains != null) {
                                                            // Listeners are notified through dispatch before the
                                                            // stores are overwritten; succeed follows once
                                                            // applyConfigurations has finished.
                                                            promise.dispatch(null);

                                                            /* Apply configuration */
                                                            applyConfigurations(diffDomains).onSuccess(new Promise.Callback() {
                                                                @Override
                                                                public void onTrigger(Object value) {
                                                                    promise.succeed(null);
                                                                }
                                                            });
                                                        } else {
                                                            // A null diff resolves the sync successfully without
                                                            // touching any store.
                                                            promise.succeed(null);
                                                        }
                                                    }
                                                }).start();
                                            }
                                        });
                                    }
                                });

                                // A failure to read the host identifiers fails the whole sync.
                                identifiersPromise.onFailure(new Promise.Callback() {
                                    @Override
                                    public void onTrigger(Object value) {
                                        LogUtil.logError(
                                                "Configuration service: sync: getIdentifiers promise called onFail");
                                        promise.fail(null);
                                    }
                                });
                            } else {
                                LogUtil.logError(
                                        "Configuration service: " +
                                                "sync: Host service is NULL");
                            }
                        }
                    });

                    // A failure to obtain the auth token fails the sync and logs the failure
                    // value.
                    authResults.onFailure(new Promise.Callback() {
                        @Override
                        public void onTrigger(Object value) {
                            LogUtil.logError(
                                    "Configuration service: " +
                                            "sync: getAuthToken promise called onFail: " + value);
                            promise.fail(null);
                        }
                    });
                }
            }
        });

        return promise;
    }

    /**
     * Runs a sync of one domain and then reads the key. It returns {"value": …} when the key
     * exists afterward, and an empty object when the store or key is missing, because
     * getPreferenceStoreValue then resolves with null.
     */
    public JSONObject syncAndGetUpdatedKey(String domain, final String key) {
        // A one-element array lets the anonymous callback hand back its result, since captured
        // locals must be effectively final.
        final JSONObject[] ret = new JSONObject[] {null};

        // The read below waits for the sync, so it sees the store as the sync left it.
        sync(domain).await();

        getPreferenceStoreValue(domain, key).onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object value) {
                if (value instanceof JSONObject) {
                    ret[0] = (JSONObject) value;
                }
            }
        });
        if (ret[0] == null) {
            ret[0] = new JSONObject(); // Failed / no result found
        }

        return ret[0];
    }
}
