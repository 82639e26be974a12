// Part of the platform stand-in (stubs/): finds the platform's services.
package com.torneno.suiteapi.common;

import com.torneno.content.ExtendedContentService;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeRegistry;

public final class ServiceLocator {

  private ServiceLocator() {}

  public static Object getService(ServiceContext sc, String name) {
    if ("extended-content-service".equals(name)) {
      return new ExtendedContentService(sc);
    }
    if ("extended-type-service".equals(name)) {
      return TypeRegistry.getInstance();
    }
    throw new IllegalArgumentException("No service " + name);
  }

  public static TypeService getTypeService(ServiceContext sc) {
    return TypeRegistry.getInstance();
  }
}
