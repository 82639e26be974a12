// Part of the platform stand-in (stubs/): a runtime form component's property names.
package com.torneno.process.runtime.forms.components;

public class FormComponent {

  public enum Properties {
    TYPENAME("typeName");

    private final String property;

    Properties(String property) {
      this.property = property;
    }

    public String getProperty() {
      return property;
    }
  }
}
