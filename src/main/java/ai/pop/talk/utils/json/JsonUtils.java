/*
 * Keeps one shared Gson instance, with complex map-key serialization and JsonTypeAdapterFactory,
 * and merges org.json objects key by key.
 */
package ai.pop.talk.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * With enableComplexMapKeySerialization, maps with object keys are written as arrays of
     * key-value pairs instead of calling toString on the keys.
     */
    private static final Gson gson = new GsonBuilder()
            .enableComplexMapKeySerialization()
            .registerTypeAdapterFactory(new JsonTypeAdapterFactory())
            .create();

    public static Gson getGson() {

        return gson;
    }

    /**
     * On duplicate keys the later argument wins, so {a:1} then {a:2,b:3} gives {a:2,b:3}. No
     * arguments give an empty object, and a null argument throws NullPointerException.
     */
    public static JSONObject mergeJson(JSONObject... contents) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject content : contents) {
            Iterator<String> keysItr = content.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                result.put(key, content.get(key));
            }
        }
        return result;
    }
}
