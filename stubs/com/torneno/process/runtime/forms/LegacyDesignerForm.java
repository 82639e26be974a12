// Part of the platform stand-in (stubs/): a legacy designer form and its formats, only declared.
package com.torneno.process.runtime.forms;

public class LegacyDesignerForm {

  public static class FormFormats {
  }
}
