// Part of the platform stand-in (stubs/): the type service.
package com.torneno.suiteapi.type;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public interface TypeService {

  /** The datatypes in the order of the ids. */
  Datatype[] getTypes(Long[] ids) throws InvalidTypeException;
}
