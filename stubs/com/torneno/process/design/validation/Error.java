// Part of the platform stand-in (stubs/): a design error code.
package com.torneno.process.design.validation;

public class Error {

  private final int code;

  public Error(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
