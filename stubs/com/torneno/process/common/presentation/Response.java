// Part of the platform stand-in (stubs/): the result or errors of a call, as sent to the client.
package com.torneno.process.common.presentation;

import com.torneno.process.design.validation.Errors;
import com.torneno.services.ServiceContext;

public class Response {

  private final Object result;
  private final Errors errors;

  public Response(Object result, Errors errors, ServiceContext sc) {
    this.result = result;
    this.errors = errors;
  }

  public Object getResult() {
    return result;
  }

  public Errors getErrors() {
    return errors;
  }
}
