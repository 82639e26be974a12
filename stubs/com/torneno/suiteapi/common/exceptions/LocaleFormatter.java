// Part of the platform stand-in (stubs/): formats message patterns for a locale.
package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

public class LocaleFormatter {

  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale;
  }

  public String format(String pattern, Object... params) {
    return new MessageFormat(pattern, locale).format(params);
  }
}
