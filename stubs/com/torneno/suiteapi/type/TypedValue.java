// Part of the platform stand-in (stubs/): a value with its instance type.
package com.torneno.suiteapi.type;

public class TypedValue {

  private Long instanceType;
  private Object value;

  public Long getInstanceType() {
    return instanceType;
  }

  public void setInstanceType(Long instanceType) {
    this.instanceType = instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public static Long[] getInstanceTypeIds(TypedValue[] values) {
    Long[] ids = new Long[values.length];
    for (int i = 0; i < values.length; i++) {
      ids[i] = values[i].getInstanceType();
    }
    return ids;
  }
}
