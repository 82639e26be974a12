// Part of the platform stand-in (stubs/): the source of a start form's UI, only declared.
package com.torneno.uidesigner;

public interface StartFormUiSource {
}
