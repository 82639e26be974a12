// Part of the platform stand-in (stubs/): an option of a form element.
package com.torneno.suiteapi.process.forms;

public class Option {

  private final String id;
  private final String value;
  private final boolean isDefault;

  public Option(String id, String value, boolean isDefault) {
    this.id = id;
    this.value = value;
    this.isDefault = isDefault;
  }

  public String getId() {
    return id;
  }

  public String getValue() {
    return value;
  }

  public boolean getDefault() {
    return isDefault;
  }
}
