/*
 * Small converters between Java string collections and org.json values. They treat null input as
 * empty and map JSON null to Java null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Null and empty items are dropped, so ["a", "", null] becomes ["a"]; a null list gives an
     * empty array.
     */
    public static JSONArray toJsonArray(Iterable<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String item : list)
                if (item != null && !"".equals(item))
                    array.put(item);
        }
        return array;
    }

    /**
     * A null array gives an empty list. Each element goes through getString, which can throw
     * JSONException.
     */
    public static List<String> toStringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Returns the value mapped by name as String if it exists and is not a JSONObject.NULL object,
     * otherwise NULL is returned.
     *
     * @param jsonObject The JSONObject to get name mapped value from.
     * @param name       The name of the field mapping to desired value.
     * @return The value of the name mapping as String if it exists, otherwise NULL.
     */
    public static String optNullableString(JSONObject jsonObject, String name) {
        if (jsonObject != null && name != null) {
            Object val = jsonObject.opt(name);
            // JSONObject.NULL.equals also matches a Java null, so both a missing name and an
            // explicit JSON null give null. Any other value goes through optString, so the number
            // 5 becomes "5".
            return JSONObject.NULL.equals(val) ? null : jsonObject.optString(name);
        } else {
            return null;
        }
    }

}
