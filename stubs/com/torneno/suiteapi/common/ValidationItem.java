// Part of the platform stand-in (stubs/): a validation message with its parameters.
package com.torneno.suiteapi.common;

import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

public class ValidationItem {

  private final ValidationCode code;
  private final Object[] params;

  public ValidationItem(ValidationCode code, Object[] params) {
    this.code = code;
    this.params = params;
  }

  /** The formatted message followed by its code: "... (FRM-4025)". */
  public String getMessageWithValidationCode(Locale locale) {
    return new LocaleFormatter(locale).format(code.getPattern(), params) + " (FRM-" + code.getCode() + ")";
  }
}
