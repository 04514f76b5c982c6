// Stand-in for the eu.amirs JSON helper, which no reachable registry serves: it hands the work on
// to org.json, which the Android framework holds.
package eu.amirs;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSON {
    final Object value;

    public JSON(String text) {
        this(parse(text));
    }

    private JSON(Object value) {
        this.value = value;
    }

    static Object parse(String text) {
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keys and values alternate: dic("0", "a", "1", "b") is {"0":"a","1":"b"}.
     */
    public static JSONObject dic(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    public static JSON create(Object value) {
        return new JSON(value);
    }

    public JSON key(String key) {
        return new JSON(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
    }

    /**
     * The value as text; "" where there is none.
     */
    public String stringValue() {
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
