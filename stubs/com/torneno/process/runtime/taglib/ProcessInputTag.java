// Part of the platform stand-in (stubs/): how process inputs display.
package com.torneno.process.runtime.taglib;

public final class ProcessInputTag {

  private ProcessInputTag() {}

  /** "checkbox" for a checkbox element (type 15), else "radio". */
  public static String getBooleanDisplay(int type) {
    return type == 15 ? "checkbox" : "radio";
  }
}
