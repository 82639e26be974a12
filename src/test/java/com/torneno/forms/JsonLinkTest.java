/*
 * Checks that JsonLink.build always writes a title, an empty one when only the href is given, and
 * writes "/" as "\/".
 */
package com.torneno.forms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonLinkTest {

  @Test
  public void aLinkAlwaysHasATitle() {
    assertEquals("{\"href\":\"\\/home\",\"title\":\"Home\"}", new JsonLink("Home", "/home").build().toString());
    assertEquals("{\"href\":\"\\/home\",\"title\":\"\"}", new JsonLink("/home").build().toString());
  }
}
