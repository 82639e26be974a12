// Part of the platform stand-in (stubs/): a dynamic form, only declared.
package com.torneno.suiteapi.process.forms;

public class DynamicForm {
}
