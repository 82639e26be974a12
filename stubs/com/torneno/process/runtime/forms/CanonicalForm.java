// Part of the platform stand-in (stubs/): a canonical form, only declared.
package com.torneno.process.runtime.forms;

public class CanonicalForm {
}
