/*
 * Carries what is needed to reach a linked device: a Transfer.LinkConnectionType plus an optional
 * address, port, ssid, password, device name and server public key. It can be built field by field
 * or from JSON, and toJSONObject writes it back. The JSON form holds type at the top level and
 * everything else under details. An absent string is null and an absent port is -1 in both
 * directions, and absent values are left out of the output.
 */
package com.dortatix.framework.services.transfer;

import app.util.text.concat.StringConcat;
import app.logging.LogUtil;

import org.json.JSONObject;

public class TransferLinkDetails {

    public Transfer.LinkConnectionType type;
    public String address;
    public int port;
    public String ssid;
    public String password;
    public String deviceName;
    public String serverPublicKey;

    /**
     * Leaves every field at its Java default. Port starts at 0, not -1, so toJSONObject writes a
     * port of 0 unless port is set to -1.
     */
    public TransferLinkDetails() {

    }

    public TransferLinkDetails(Transfer.LinkConnectionType type, String address, int port, String ssid,
                               String password, String deviceName, String serverPublicKey) {
        this.type = type;
        this.address = address;
        this.port = port;
        this.ssid = ssid;
        this.password = password;
        this.deviceName = deviceName;
        this.serverPublicKey = serverPublicKey;
    }

    public TransferLinkDetails(JSONObject json) {
        // Type is read as an int and mapped through Transfer.LinkConnectionType.valueOf(int); a
        // missing type reads as 0.
        this.type = Transfer.LinkConnectionType.valueOf(json.optInt("type"));
        JSONObject details = json.optJSONObject("details");

        this.address = details.optString("address", null);
        this.port = details.optInt("port", -1);
        this.ssid = details.optString("ssid", null);
        this.password = details.optString("password", null);
        this.deviceName = details.optString("deviceName", null);
        this.serverPublicKey = details.optString("serverPublicKey", null);
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            // Type is written as the enum ordinal, so reordering Transfer.LinkConnectionType
            // changes this number.
            json.put("type", this.type.ordinal());

            JSONObject details = new JSONObject();
            if (this.address != null) details.put("address", this.address);
            // -1 is the no-port marker, matching the fallback in the JSON constructor. Port 8080
            // is written, while port -1 is left out.
            if (-1 != this.port) details.put("port", this.port);
            if (this.ssid != null) details.put("ssid", this.ssid);
            if (this.password != null) details.put("password", this.password);
            if (this.deviceName != null) details.put("deviceName", this.deviceName);
            if (this.serverPublicKey != null) details.put("serverPublicKey", this.serverPublicKey);
            json.put("details", details);

        } catch (Exception ex) {
            LogUtil.logError(StringConcat.join("[TransferLinkDetail] (toJSONObject) Exception: ", ex));
        }

        return json;
    }
}
