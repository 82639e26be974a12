// Part of the platform stand-in (stubs/): static helpers over org.json objects, the JSON value space: JSON null reads
// back as null, a whole number as Long.
package com.torneno.type.json;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class JsonObject {

  private JsonObject() {}

  public static Object newJsonObject() {
    return new JSONObject();
  }

  public static Object newJsonObject(String text) throws ParseException {
    return new JSONObject(text);
  }

  /** A copy of the keys, so that the object may change while they are walked. */
  public static Iterator<String> keys(Object o) {
    List<String> keys = new ArrayList<String>();
    for (Iterator i = ((JSONObject) o).keys(); i.hasNext();) {
      keys.add((String) i.next());
    }
    return keys.iterator();
  }

  /** @throws java.util.NoSuchElementException when the key is missing */
  public static Object get(Object o, String key) {
    return fromJson(((JSONObject) o).get(key));
  }

  public static Object getJsonObject(Object o, String key) {
    return get(o, key);
  }

  public static Object getJsonArray(Object o, String key) {
    return get(o, key);
  }

  public static boolean getBoolean(Object o, String key) {
    return ((JSONObject) o).getBoolean(key);
  }

  public static int getInt(Object o, String key) {
    return ((JSONObject) o).getInt(key);
  }

  public static boolean has(Object o, String key) {
    return ((JSONObject) o).has(key);
  }

  public static boolean isNull(Object o) {
    return o == null || o == JSONObject.NULL;
  }

  /** True when the key is missing or holds JSON null. */
  public static boolean isNull(Object o, String key) {
    return ((JSONObject) o).isNull(key);
  }

  /** A null value is stored as JSON null. */
  public static void put(Object o, String key, Object value) {
    ((JSONObject) o).put(key, value == null ? JSONObject.NULL : value);
  }

  public static void remove(Object o, String key) {
    ((JSONObject) o).remove(key);
  }

  public static String toString(Object o) {
    return o.toString();
  }

  static Object fromJson(Object value) {
    if (value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof Number && ((Number) value).doubleValue() % 1 == 0) {
      return Long.valueOf(((Number) value).longValue());
    }
    return value;
  }
}
