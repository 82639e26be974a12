// Part of the platform stand-in (stubs/): reads a form element's JSON.
package com.torneno.ix.data.binders.datatype;

import org.json.JSONObject;

public final class FormElementBinder {

  private FormElementBinder() {}

  /** @throws IllegalArgumentException when the text is not a JSON object */
  public static Object safeNewJsonObject(String text) {
    try {
      return new JSONObject(text);
    } catch (Exception e) {
      throw new IllegalArgumentException("Not a JSON object: " + text, e);
    }
  }
}
