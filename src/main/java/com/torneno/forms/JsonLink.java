/*
 * Immutable title and href pair that build renders as a two-key JSONObject; the one-argument
 * constructor sets an empty title.
 */
package com.torneno.forms;

import org.json.JSONObject;

public class JsonLink {
  private final String title;
  private final String href;
  
  public JsonLink(String href)
  {
    this.title = "";
    this.href = href;
  }
  
  public JsonLink(String title, String href)
  {
    this.title = title;
    this.href = href;
  }
  
  /**
   * Returns a new JSONObject on each call.
   */
  public JSONObject build()
  {
    JSONObject link = new JSONObject();
    link.put("title", title);
    link.put("href", href);    
    return link;
  }
}
