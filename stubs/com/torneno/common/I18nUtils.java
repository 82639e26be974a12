// Part of the platform stand-in (stubs/): locale conventions.
package com.torneno.common;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class I18nUtils {

  private I18nUtils() {}

  /** ';' where the locale writes decimals with ',', else ','. */
  public static char getUiMultipleValuesDelimiter(Locale locale) {
    return DecimalFormatSymbols.getInstance(locale).getDecimalSeparator() == ',' ? ';' : ',';
  }
}
