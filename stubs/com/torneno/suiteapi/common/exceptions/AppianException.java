// Part of the platform stand-in (stubs/): the platform's base exception, only declared.
package com.torneno.suiteapi.common.exceptions;

public class AppianException extends Exception {
}
