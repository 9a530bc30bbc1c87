package com.dortatix.framework.services.device.helpers.utils;

import android.os.Build;

import com.dortatix.framework.services.device.Types;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCapabilities {

    public static final String CLASS_TYPE_INFO          = "InfoTypes";
    public static final String CLASS_TYPE_SETTINGS      = "SettingTypes";
    public static final String CLASS_TYPE_SUGGESTIONS   = "SuggestionTypes";
    public static final String CLASS_TYPE_EXECUTE       = "ExecuteTypes";

    /**
     * This is true when the manufacturer matches either listed name, ignoring case, and the model
     * does not contain "nexus".
     */
    public static boolean IsDeviceAffected()
    {
        String device_name      = Build.MODEL;
        String oem_name         = Build.MANUFACTURER;
        boolean is_affected_oem = oem_name.equalsIgnoreCase("LG") || oem_name.equalsIgnoreCase("LGE");
        boolean is_nexus_device = device_name.toLowerCase().contains("nexus");

        return (is_affected_oem && !is_nexus_device);
    }

    /**
     * getJSONObject throws if key is absent, so every key named below must exist as a field in the
     * matching Types inner class.
     */
    public static void SetSupported(JSONObject object, String key, boolean isSuppoerted) throws JSONException
    {
        JSONObject obj = object.getJSONObject(key);
        obj.put("supported", isSuppoerted);
    }
    public static void SetAutomatic(JSONObject object, String key, boolean isAutomatic) throws JSONException
    {
        JSONObject obj = object.getJSONObject(key);
        obj.put("automatic", isAutomatic);
    }

    /**
     * The loop first gives every field default flags; the Set calls afterwards override chosen
     * fields, so they must stay after it.
     */
    public JSONObject GetCapabilities(int android_api_level)
    {
        JSONObject resp = new JSONObject();
        JSONObject infoTypeSupport = new JSONObject();
        JSONObject settingsTypeSupport = new JSONObject();
        JSONObject suggestionsTypeSupport = new JSONObject();
        JSONObject executeTypeSupport = new JSONObject();
        // Every default "supported" flag, and all non-suggestion "automatic" flags, depend on API
        // level 5 or higher.
        boolean metSupportedRequirements = (android_api_level >= 5);


        try {
            // Generate the device capabilities according to android SDK version
            Class<?>[] array = Types.class.getDeclaredClasses();
            for (Class<?> clazz : array) {
                // Retrieve the fields of the inner class
                Field[] subClassFields = clazz.getDeclaredFields();
                // Extract the class name
                String className = clazz.getSimpleName();
                for (Field field : subClassFields) {
                    // Get the field name
                    String fieldName = field.getName();
                    // Ignore synthetic fields
                    if (fieldName.indexOf('$') != -1) {
                        continue;
                    }
                    // create a JSON object for each field
                    // each class will be its own JSON object
                    JSONObject fieldCapabilities = new JSONObject();
                    // switch on a String compares with equals, so the inner class names must match
                    // the constants exactly, including case.
                    switch (className) {
                        case CLASS_TYPE_INFO: {
                            fieldCapabilities.put("automatic", metSupportedRequirements);
                            fieldCapabilities.put("supported", metSupportedRequirements); // true if match requirements
                            infoTypeSupport.put(fieldName, fieldCapabilities);
                        }
                        break;
                        case CLASS_TYPE_SETTINGS: {
                            fieldCapabilities.put("automatic", metSupportedRequirements);
                            fieldCapabilities.put("supported", metSupportedRequirements); // true if match requirements
                            settingsTypeSupport.put(fieldName, fieldCapabilities);
                        }
                        break;
                        case CLASS_TYPE_SUGGESTIONS: {
                            // Set all as not automatic
                            fieldCapabilities.put("automatic", false); //false by default
                            fieldCapabilities.put("supported", metSupportedRequirements); // true if match requirements
                            suggestionsTypeSupport.put(fieldName, fieldCapabilities);
                        }
                        break;
                        case CLASS_TYPE_EXECUTE: {
                            fieldCapabilities.put("automatic", metSupportedRequirements);
                            fieldCapabilities.put("supported", metSupportedRequirements); // true if match requirements
                            executeTypeSupport.put(fieldName, fieldCapabilities);
                        } break;
                        default:
                            break;
                    }
                }
            }

            // Marking Info capabilities as supported

            // BoilerPlate values
            final boolean UNSUPPORTED_HANDSET_FIELD = false;
            final boolean UNAUTOMATIC_HANDSET_FIELD = false;
            // If any of these keys is missing, the exception skips every later call and the final
            // puts, and an empty object is returned.
            SetSupported(infoTypeSupport, "batteryUsageSinceCharge", UNSUPPORTED_HANDSET_FIELD);
            SetAutomatic(infoTypeSupport, "batteryUsageSinceCharge", UNAUTOMATIC_HANDSET_FIELD);

            // Battery average life is not supported but automatic
            SetSupported(infoTypeSupport, "batteryAverageLifeMsec", UNSUPPORTED_HANDSET_FIELD);
            SetAutomatic(infoTypeSupport, "batteryAverageLifeMsec", !UNAUTOMATIC_HANDSET_FIELD);

            // Connectivity data apps usage is supported from API 12
            SetSupported(infoTypeSupport, "connectivityDataAppsUsage", android_api_level >= 12);
            // Setting general ("unknown") apps as supported
            SetSupported(infoTypeSupport, "generalUnknownApps", !IsDeviceAffected());
            SetAutomatic(infoTypeSupport, "generalUnknownApps", !IsDeviceAffected());
            // Storage apps usage is supported only on devices not affected
            SetSupported(infoTypeSupport, "storageAppsUsage", !IsDeviceAffected());
            SetAutomatic(infoTypeSupport, "storageAppsUsage", !IsDeviceAffected());

            // Marking Settings capabilities as supported

            // GPS setting is automatic only below API 19
            SetAutomatic(settingsTypeSupport, "connectivityGPSEnabled", android_api_level < 19);
            // AirPlane setting is automatic only below API 19
            SetAutomatic(settingsTypeSupport, "connectivityAirplaneModeEnabled", android_api_level < 19);
            // DataRoaming setting is automatic only below API 17
            SetAutomatic(settingsTypeSupport, "connectivityDataRoamingEnabled", android_api_level < 17);
            // NFC setting is not supported
            SetSupported(settingsTypeSupport, "connectivityNFCEnabled", UNSUPPORTED_HANDSET_FIELD);
            SetAutomatic(settingsTypeSupport, "connectivityNFCEnabled", UNAUTOMATIC_HANDSET_FIELD);

            // Marking Execute capabilities as supported

            // Force close all processes is not supported
            SetSupported(executeTypeSupport, "systemCloseProcess", UNSUPPORTED_HANDSET_FIELD);
            SetAutomatic(executeTypeSupport, "systemCloseProcess", UNAUTOMATIC_HANDSET_FIELD);

            // Uninstall package is supported but not automatic
            SetSupported(executeTypeSupport, "storageUninstallPackage", true);
            SetAutomatic(executeTypeSupport, "storageUninstallPackage", UNAUTOMATIC_HANDSET_FIELD);

            // OTA update is not supported
            SetSupported(executeTypeSupport, "systemOTAUpdate", UNSUPPORTED_HANDSET_FIELD);
            SetAutomatic(executeTypeSupport, "systemOTAUpdate", UNAUTOMATIC_HANDSET_FIELD);

            // Push all device capabilities to resp object
            resp.put("info", infoTypeSupport);
            resp.put("settings", settingsTypeSupport);
            resp.put("suggestions", suggestionsTypeSupport);
            resp.put("execute", executeTypeSupport);

        } catch (Exception ex) {
            // Do nothing, Caller will receive the result
        }
        return resp;
    }
}
