// Part of the platform stand-in (stubs/): the service context of a web request.
package com.torneno.services;

import javax.servlet.http.HttpServletRequest;

public final class WebServiceContextFactory {

  private WebServiceContextFactory() {}

  public static ServiceContext getServiceContext(HttpServletRequest request) {
    return new ServiceContext(request.getRemoteUser(), request.getLocale());
  }
}
