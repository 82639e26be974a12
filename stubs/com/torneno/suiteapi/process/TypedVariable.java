// Part of the platform stand-in (stubs/): a named, typed value.
package com.torneno.suiteapi.process;

public class TypedVariable {

  private String name;
  private Long type;
  private Object value;
  private int multiple;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getType() {
    return type;
  }

  public void setType(Long type) {
    this.type = type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public int getMultiple() {
    return multiple;
  }

  public void setMultiple(int multiple) {
    this.multiple = multiple;
  }
}
