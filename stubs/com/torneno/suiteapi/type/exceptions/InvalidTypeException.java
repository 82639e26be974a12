// Part of the platform stand-in (stubs/): no datatype has the id.
package com.torneno.suiteapi.type.exceptions;

public class InvalidTypeException extends Exception {

  public InvalidTypeException(String message) {
    super(message);
  }
}
