// Part of the platform stand-in (stubs/): the user and locale that a service call runs for.
package com.torneno.services;

import java.util.Locale;

public class ServiceContext {

  private final String user;
  private final Locale locale;

  /** A null user is anonymous. */
  public ServiceContext(String user, Locale locale) {
    this.user = user;
    this.locale = locale;
  }

  public String getUser() {
    return user;
  }

  public Locale getLocale() {
    return locale;
  }
}
