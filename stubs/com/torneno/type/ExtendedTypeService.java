// Part of the platform stand-in (stubs/): the extended type service.
package com.torneno.type;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public interface ExtendedTypeService extends TypeService {

  Datatype getType(Long id) throws InvalidTypeException;
}
