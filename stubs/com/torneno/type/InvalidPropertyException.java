// Part of the platform stand-in (stubs/): a datatype has no such property.
package com.torneno.type;

public class InvalidPropertyException extends Exception {

  public InvalidPropertyException(String message) {
    super(message);
  }
}
