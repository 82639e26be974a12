// Part of the platform stand-in (stubs/): a parameter of an activity class; it carries the same members as a process variable.
package com.torneno.suiteapi.process;

public class ActivityClassParameter extends ProcessVariable {
}
