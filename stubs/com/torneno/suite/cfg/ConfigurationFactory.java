// Part of the platform stand-in (stubs/): configuration objects, and the settings they read.
package com.torneno.suite.cfg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigurationFactory {

  private static final Properties SETTINGS = new Properties();

  static {
    try (InputStream in = ConfigurationFactory.class.getResourceAsStream("/torneno.properties")) {
      SETTINGS.load(in);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private ConfigurationFactory() {}

  public static Object getConfiguration(Class type) {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No configuration " + type.getName(), e);
    }
  }

  /**
   * The system property torneno.KEY, else KEY in torneno.properties; null when neither has it.
   */
  public static String getSetting(String key) {
    String value = System.getProperty("torneno." + key, SETTINGS.getProperty(key));
    return value == null ? null : value.trim();
  }
}
