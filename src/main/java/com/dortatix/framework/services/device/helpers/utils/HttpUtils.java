/*
 * Helpers for HTTP work: taking a referrer and package id out of store links, pulling a redirect
 * target out of HTML from a meta refresh tag or a script assignment, decoding URLs repeatedly or
 * encoding them partially, and sending a request whose 200 response is parsed as a JSON object.
 * The async variant runs the blocking request on a new thread and reports through a Promise. The
 * blocking method is synchronized on the class, so only one request runs at a time across all
 * callers.
 */
package com.dortatix.framework.services.device.helpers.utils;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpUtils
{

    public static final int CONNECTION_TIMEOUT_MILIS = 15000;



    /**
     * These are the result codes returned by CheckMarketLink.
     */
    public static final short ERROR_TRACK_URL_OK = 0x1000;
    public static final short ERROR_TRACK_URL_NO_CONNECTIVITY_ON_DEVICE = 0x1010;
    public static final short ERROR_TRACK_URL_NO_REFERRER_FOUND = 0x1020;
    public static final short ERROR_TRACK_URL_PROCESSING_FAILED = 0x1030;
    public static final short ERROR_TRACK_URL_GENERIC = 0x1040;//generic error


    /**
     * Returns PROCESSING_FAILED unless link is non-null and contains a market or Play store URL,
     * and returns NO_REFERRER_FOUND when it has no "referrer" text. When both "referrer" and "id"
     * occur, the link is URL-decoded and the referrer and package are written into market_object,
     * which must be non-null.
     */
    public static short CheckMarketLink(String link, JSONObject market_object)
    {
        if (link != null &&
                (link.contains("market://") || link.contains("://play.google.com"))) {
            try {
                //Verify if there is a referrer parameter
                if (link.contains("referrer") && link.contains("id")) {

                    link = URLDecoder.decode(link, "UTF-8");

                    String referrer = link.substring(link.indexOf("referrer=") + 9);

                    String pid = link.substring(link.indexOf("id=") + 3, link.indexOf("&"));

                    market_object.put("referrer", referrer);
                    market_object.put("package",pid);

                    return ERROR_TRACK_URL_OK;

                } else if (!link.contains("referrer")) {
                    return ERROR_TRACK_URL_NO_REFERRER_FOUND;
                }
                else
                    return ERROR_TRACK_URL_OK;
            } catch (Exception exc) {
                return ERROR_TRACK_URL_OK;
            }
        }

        return ERROR_TRACK_URL_PROCESSING_FAILED;
    }

    /**
     * The meta refresh form is tried first, and script parsing runs only when that yields null.
     * Any exception, such as from null contents or from script text with no "location" or no
     * quote, gives null.
     */
    public static String GetLoactionFromContent(String contents)
    {

        String location = null;

        try
        {

            location = GetLocationFromMetaHead(contents);
            if (location == null)
                location = GetLocationFromScriptTags(contents);

        }
        catch (Exception exc){
            LogUtil.logDebugAlt("Exception in get location from content");
        }

        return location;
    }

    public static String GetLocationFromMetaHead(String contents)
    {
        String location = null;

        // The refresh attribute is matched case-sensitively but "url=" is matched
        // case-insensitively. The index found in the lowercased copy is used on the original text,
        // whose length is the same for ASCII text.
        if (contents.contains("http-equiv=\"refresh\"") && contents.toLowerCase().contains("url="))
        {
            // Example: content="0; url='/next'"> leaves '/next'"> here, cutting at ">" gives
            // '/next'", and stripping the quotes leaves /next.
            location = contents.substring(contents.toLowerCase().indexOf("url=")+4);

            if (location.contains(">"))
                location = location.substring(0,location.indexOf(">"));

            if (location.contains("/>"))
                location = location.substring(0,location.indexOf("/>"));

            if (location.contains("'>"))
                location = location.substring(0,location.indexOf("'>"));

            location = location.replaceAll("[\"]","").replaceAll("[']","").trim();

        }

        return location;
    }

    public static String GetLocationFromScriptTags(String contents)
    {
        String location = null;

        // This throws StringIndexOutOfBoundsException when there is no "location" or no "=" after
        // it, and GetLoactionFromContent catches it.
        location = contents.substring(contents.indexOf("location"));

        location = location.substring(location.indexOf("="));

        int dxOne = location.toLowerCase().indexOf('\'');
        int dxSec = location.toLowerCase().indexOf('\"');

        // Picks whichever of the first single quote and first double quote comes earlier. The next
        // substring then cuts up to the last occurrence of that same quote in the rest of the
        // document, so "location = 'p/q'; x=1" becomes "'p/q" and then "p/q" once the quotes are
        // stripped.
        int dx = (dxOne != -1 && (dxSec == -1 || dxOne < dxSec)) ? dxOne : dxSec;

        String signToFind = dx == dxOne ? "'" : "\"";

        location = location.substring(dx,location.lastIndexOf(signToFind));

        if (location.contains(">"))
            location = location.substring(0,location.indexOf(">"));

        if (location.contains("/>"))
            location = location.substring(0,location.indexOf("/>"));

        if (location.contains("'>"))
            location = location.substring(0,location.indexOf("'>"));

        location = location.replaceAll("[\"]","").replaceAll("[']","").trim();

        return location;
    }

    /**
     * Decodes until the string stops changing, so "a%2520b" becomes "a%20b" and then "a b".
     * URLDecoder also turns "+" into a space. A malformed escape such as "%zz" throws; this is
     * logged and the value decoded so far is returned.
     */
    public static String MCEdecoderUrl(String url){


        try
        {


            while (!url.equals(URLDecoder.decode(url, "UTF-8")))
                url = URLDecoder.decode(url, "UTF-8");

        }
        catch (Exception exc){
            LogUtil.logDebugAlt("Exception in decoding URL");
        }

        return url;
    }


    //Connectivity check is disabled; always reports no connection
    public static boolean CheckConnection()
    {

        boolean is_valid_connection = false;

        return is_valid_connection;

    }

    /**
     * Each constant's name is passed unchanged to setRequestMethod.
     */
    public enum HttpRequestMethods{
        GET,
        POST,
        HEAD,
        OPTIONS,
        PUT,
        DELETE,
        TRACE;

        HttpRequestMethods(){}

    }

    /**
     * Returns a result only for a 200 response whose body parses as a JSON object, and any other
     * status or a JSON error ends at the final throw. Other failures, including a null header map
     * or null data for a method with a body, are logged and rethrown as a plain Exception that
     * carries only the message. timeout sets both the connect and the read timeout, in
     * milliseconds.
     */
    public synchronized static JSONObject httpPostAndGetResponse(String strUrl, int timeout, HttpRequestMethods p_RequestMethod, Map<String, String> additional_request_properties, String data) throws Exception
    {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        OutputStream outputStream = null;
        try
        {

            url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod(p_RequestMethod.name());
            Set<String> request_properties_keys = additional_request_properties.keySet();
            for (String key: request_properties_keys)
            {
                urlConnection.setRequestProperty(key, additional_request_properties.get(key));
            }
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setDoInput(true);
            // GET and HEAD send no body, and every other method writes data as UTF-8. Opening the
            // output stream already connects, so the explicit connect that follows has no further
            // effect in that case.
            boolean hasBody = p_RequestMethod != HttpRequestMethods.GET && p_RequestMethod != HttpRequestMethods.HEAD;
            urlConnection.setDoOutput(hasBody);
            urlConnection.setUseCaches (false);
            if (hasBody)
            {
                urlConnection.setRequestProperty( "Content-length", "" + data.getBytes().length);

                outputStream = urlConnection.getOutputStream();
                outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            }

            urlConnection.connect();

            int code = urlConnection.getResponseCode();

            if (code == 200)
            {
                inputStream = urlConnection.getInputStream();

                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // Lines are joined again with "\n" and the result is trimmed before JSON parsing,
                // so surrounding whitespace does not matter.
                while ((line = reader.readLine()) != null)
                    stringBuilder.append(line).append("\n");

                JSONObject apicall = null;
                try {
                    String jsonString = stringBuilder.toString().trim();
                    JSONTokener jobjStringTokeniser = new JSONTokener(jsonString);
                    //Create JSONObject here
                    apicall = new JSONObject(jobjStringTokeniser);

                    return apicall;
                }catch (JSONException ex){
                    LogUtil.logError("[HttpUtils] (httpPostJsonAndGetResponse) Cannot get access token "+ex);
                }
            }

            urlConnection.disconnect();
        }
        catch (Exception exc)
        {
            LogUtil.logDebugAlt("[HttpUtils] (httpPostJsonAndGetResponse) Exception: " + exc);
            throw new Exception(exc.getMessage());
        }
        finally
        {
            // On every path, including the successful return from inside the try, all streams and
            // the connection are closed here. Close failures are only logged.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LogUtil.logDebugAlt("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStream: " + e);
                }

            if (reader != null)
            {
                try {
                    reader.close();
                } catch (Exception e) {
                    LogUtil.logDebugAlt("[HttpUtils] (httpPostJsonAndGetResponse) failed to close reader: " + e);
                }
            }
            if (inputStreamReader != null)
            {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    LogUtil.logDebugAlt("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStreamReader: " + e);
                }
            }
            if (outputStream != null)
            {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LogUtil.logDebugAlt("[HttpUtils] (httpPostJsonAndGetResponse) failed to close inputStreamReader: " + e);
                }
            }
            if (urlConnection != null)
            {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    LogUtil.logError("[HttpUtils] (httpPostJsonAndGetResponse) failed to close connection " + e);
                }
            }
        }

        throw new Exception("Failed to complete Http request");
    }

    /**
     * Returns the Promise at once and runs the request on a new max-priority thread. The promise
     * succeeds with the JSON response or fails with "generalError", and the exception detail goes
     * only to the log.
     */
    public static Promise httpPostAndGetResponseAsync(final String strUrl, final int timeout, final HttpRequestMethods p_RequestMethod, final Map<String, String> additional_request_properties, final String data)
    {
        Promise promiseResult = new Promise();
        final Promise promise = promiseResult;
        Thread asyncHttpPostThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // This lock is the Runnable itself, which no other thread sees. Requests are
                    // serialized instead by the class-level lock of httpPostAndGetResponse.
                    synchronized (this)
                    {
                        JSONObject response = httpPostAndGetResponse(strUrl, timeout, p_RequestMethod, additional_request_properties, data);
                        promise.succeed(response);
                    }
                }
                catch (Exception exc)
                {
                    LogUtil.logError("[HttpUtils] (httpPostAndGetResponseAsync) failed to execute http request, Exception: " + exc);
                    promise.fail("generalError");
                }
            }
        });
        asyncHttpPostThread.setPriority(Thread.MAX_PRIORITY);
        asyncHttpPostThread.start();

        return promiseResult;
    }


    /**
     * Encodes everything, then restores the URL delimiters : / ? & = and finally "%". So "a
     * b/c?d=%20" encodes to "a+b%2Fc%3Fd%3D%2520" and comes back as "a+b/c?d=%20". Restoring "%"
     * last keeps an input "%3A" as "%3A", because its encoded form "%253A" contains no "%3A" when
     * that pass runs. On an exception from encoding, the input is returned unchanged.
     */
    public static String partiallyEncode(String p_strUrl)
    {
        try
        {
            p_strUrl = URLEncoder.encode(p_strUrl, "UTF-8");

            p_strUrl = p_strUrl.replaceAll("%3A", ":");
            p_strUrl = p_strUrl.replaceAll("%2F", "/");
            p_strUrl = p_strUrl.replaceAll("%3F", "?");
            p_strUrl = p_strUrl.replaceAll("%26", "&");
            p_strUrl = p_strUrl.replaceAll("%3D", "=");
            p_strUrl = p_strUrl.replaceAll("%25", "%");
        } catch (Exception e) {}

        return p_strUrl;
    }
}
