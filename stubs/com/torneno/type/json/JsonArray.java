// Part of the platform stand-in (stubs/): static helpers over org.json arrays, the JSON value space.
package com.torneno.type.json;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonArray {

  private JsonArray() {}

  /**
   * A new array of the items, as JavaScript's concat makes it: an item that is itself an array
   * or a List adds its elements.
   */
  public static Object newInstance(Object[] items) {
    JSONArray array = new JSONArray();
    for (int i = 0; i < items.length; i++) {
      Object item = items[i] instanceof Object[] ? Arrays.asList((Object[]) items[i]) : items[i];
      if (item instanceof JSONArray) {
        for (int j = 0; j < ((JSONArray) item).length(); j++) {
          array.put(((JSONArray) item).get(j));
        }
      } else if (item instanceof List) {
        for (Object element : (List) item) {
          array.put(element == null ? JSONObject.NULL : element);
        }
      } else {
        array.put(item == null ? JSONObject.NULL : item);
      }
    }
    return array;
  }

  public static int length(Object array) {
    return ((JSONArray) array).length();
  }

  public static Object get(Object array, int index) {
    return JsonObject.fromJson(((JSONArray) array).get(index));
  }
}
