// Part of the platform stand-in (stubs/): page decoration flags of a request.
package com.torneno.asi.components.common;

import javax.servlet.http.HttpServletRequest;

public final class Decorators {

  private static final String REPLACE_CONTENTS = "replaceContents";

  private Decorators() {}

  public static void setReplaceContents(HttpServletRequest request, boolean replace) {
    request.setAttribute(REPLACE_CONTENTS, Boolean.valueOf(replace));
  }
}
