package e.e.c.b0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers the app's classes call by these short names.
 */
public class k0 {

    /**
     * A JSON object as a Map, nested objects as Maps and arrays as Lists; JSON null becomes null.
     */
    public static Map<String, Object> h0(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, h0Value(object.get(key)));
        }
        return map;
    }

    private static Object h0Value(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return h0((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(h0Value(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
