package app.util.json.params;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a named service argument from the call's JSON arguments as the type the service method
 * declares. A missing argument gives the type's default (null, 0 or false).
 */
public class ParamConverter {

    public static Object getTypedValue(Class<?> type, JSONObject arguments, String name) {
        boolean present = arguments != null && arguments.has(name) && !arguments.isNull(name);
        if (type == int.class || type == Integer.class) {
            return present ? (Object) arguments.optInt(name) : (type == int.class ? 0 : null);
        }
        if (type == long.class || type == Long.class) {
            return present ? (Object) arguments.optLong(name) : (type == long.class ? 0L : null);
        }
        if (type == double.class || type == Double.class) {
            return present ? (Object) arguments.optDouble(name) : (type == double.class ? 0d : null);
        }
        if (type == float.class || type == Float.class) {
            return present ? (Object) (float) arguments.optDouble(name) : (type == float.class ? 0f : null);
        }
        if (type == boolean.class || type == Boolean.class) {
            return present ? (Object) arguments.optBoolean(name) : (type == boolean.class ? false : null);
        }
        if (!present) {
            return null;
        }
        if (type == String.class) {
            return arguments.optString(name);
        }
        if (type == JSONObject.class) {
            return arguments.optJSONObject(name);
        }
        if (type == JSONArray.class) {
            return arguments.optJSONArray(name);
        }
        return arguments.opt(name);
    }
}
