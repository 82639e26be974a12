// Part of the platform stand-in (stubs/): a runtime mismatch, only declared.
package com.torneno.process.runtime.forms.mismatchers;

public class RuntimeMismatchException extends Exception {
}
