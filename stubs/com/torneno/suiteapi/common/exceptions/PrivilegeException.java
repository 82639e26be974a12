// Part of the platform stand-in (stubs/): a user lacks a privilege.
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {

  public PrivilegeException(String message) {
    super(message);
  }
}
