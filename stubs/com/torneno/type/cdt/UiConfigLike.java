// Part of the platform stand-in (stubs/): a UI configuration, only declared.
package com.torneno.type.cdt;

public interface UiConfigLike {
}
