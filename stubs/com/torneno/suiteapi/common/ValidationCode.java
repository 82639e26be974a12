// Part of the platform stand-in (stubs/): validation codes and their messages.
package com.torneno.suiteapi.common;

public enum ValidationCode {
  FORMS_IMPORT_INVALID_TYPE_REF(4025, "The \"Save Into\" of form element \"{1}\" was cleared: parameter {0}"
      + " has the type {2} ({3}), which does not exist here or is deactivated.");

  private final int code;
  private final String pattern;

  ValidationCode(int code, String pattern) {
    this.code = code;
    this.pattern = pattern;
  }

  public int getCode() {
    return code;
  }

  public String getPattern() {
    return pattern;
  }
}
