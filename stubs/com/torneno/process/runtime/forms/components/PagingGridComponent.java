// Part of the platform stand-in (stubs/): a paging grid's property names.
package com.torneno.process.runtime.forms.components;

public class PagingGridComponent extends FormComponent {

  public enum Properties {
    DATA("data");

    private final String property;

    Properties(String property) {
      this.property = property;
    }

    public String getProperty() {
      return property;
    }
  }
}
