// Part of the platform stand-in (stubs/): a typed value with a name.
package com.torneno.suiteapi.type;

public class NamedTypedValue extends TypedValue {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
