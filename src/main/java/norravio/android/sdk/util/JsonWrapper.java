/*
 * Static helpers that convert between JSON and Java objects with a fresh default Gson per call,
 * plus a path that builds a flat JSON object of string properties from a map.
 */
package norravio.android.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonWrapper {

  public static <T> T fromJson(String json, Class<T> clazz) {
    Gson gson = new Gson();
    return gson.fromJson(json, clazz);
  }

  public static <T> T fromJson(Reader reader, Class<T> clazz) {
    Gson gson = new Gson();
    return gson.fromJson(reader, clazz);
  }

  /**
   * A null map fails the precondition; keys are added in the map's iteration order and non-null
   * values are written as JSON strings.
   */
  public static String toJson(Map<String, String> map) {
    Preconditions.checkNotNull(map);
    Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
    JsonObject object = new JsonObject();
    while (iter.hasNext()) {
      Map.Entry<String, String> entity = iter.next();
      object.addProperty(entity.getKey(), entity.getValue());
    }
    Gson gson = new Gson();
    return gson.toJson(object);
  }

  /**
   * Wraps a single pair, so ("id", "7") gives {"id":"7"}.
   */
  public static String toJson(String key, String value) {
    Map<String, String> params = new HashMap<>();
    params.put(key, value);
    return toJson(params);
  }

  public static String toJson(Object data) {
    Gson gson = new Gson();
    return gson.toJson(data);
  }
}
