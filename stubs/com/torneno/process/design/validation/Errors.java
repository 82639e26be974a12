// Part of the platform stand-in (stubs/): a list of design errors.
package com.torneno.process.design.validation;

import java.util.ArrayList;
import java.util.List;

public class Errors {

  private final List<Error> errors = new ArrayList<Error>();

  public void addError(Error error) {
    errors.add(error);
  }

  public int getNumberOfErrors() {
    return errors.size();
  }

  public Error[] getErrors() {
    return errors.toArray(new Error[0]);
  }
}
