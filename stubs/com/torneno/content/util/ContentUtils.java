// Part of the platform stand-in (stubs/): content settings and formatting.
package com.torneno.content.util;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public final class ContentUtils {

  private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

  private ContentUtils() {}

  /** Null when the temporaryDocumentsKcId setting is blank. */
  public static Long getTemporaryDocumentsKcId() {
    String kcId = ConfigurationFactory.getSetting("temporaryDocumentsKcId");
    return StringUtils.isBlank(kcId) ? null : Long.valueOf(kcId);
  }

  /** The size in the largest binary unit (1024 steps) that keeps it at 1 or more: "1.5 KB". */
  public static String toBinaryUnits(long size, Locale locale) {
    double value = size;
    int unit = 0;
    while (value >= 1024 && unit < UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    NumberFormat format = NumberFormat.getNumberInstance(locale);
    format.setMaximumFractionDigits(1);
    return format.format(value) + " " + UNITS[unit];
  }
}
