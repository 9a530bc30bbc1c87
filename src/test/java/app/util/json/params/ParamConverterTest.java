package app.util.json.params;

import static app.util.json.params.ParamConverter.getTypedValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamConverterTest {

    @Test
    public void argumentsTakeTheDeclaredTypes() throws Exception {
        JSONObject args = new JSONObject("{\"i\":5,\"l\":9000000000,\"d\":1.5,\"b\":true,\"s\":\"x\","
                + "\"o\":{\"a\":1},\"a\":[1,2],\"n\":null}");
        assertEquals(5, getTypedValue(int.class, args, "i"));
        assertEquals(5, getTypedValue(Integer.class, args, "i"));
        assertEquals(9000000000L, getTypedValue(long.class, args, "l"));
        assertEquals(1.5, getTypedValue(double.class, args, "d"));
        assertEquals(true, getTypedValue(boolean.class, args, "b"));
        assertEquals("x", getTypedValue(String.class, args, "s"));
        assertEquals(1, ((JSONObject) getTypedValue(JSONObject.class, args, "o")).getInt("a"));
        assertEquals(2, ((JSONArray) getTypedValue(JSONArray.class, args, "a")).length());
        assertEquals(args.get("o"), getTypedValue(Object.class, args, "o"));
    }

    @Test
    public void missingOrNullArgumentsTakeTheTypeDefault() throws Exception {
        JSONObject args = new JSONObject("{\"n\":null}");
        assertEquals(0, getTypedValue(int.class, args, "n"));
        assertEquals(false, getTypedValue(boolean.class, args, "missing"));
        assertNull(getTypedValue(Integer.class, args, "missing"));
        assertNull(getTypedValue(String.class, args, "n"));
        assertNull(getTypedValue(JSONObject.class, null, "o"));
    }
}
