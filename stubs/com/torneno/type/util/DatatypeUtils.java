// Part of the platform stand-in (stubs/): datatype helpers over the type registry.
package com.torneno.type.util;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.InvalidPropertyException;
import com.torneno.type.TypeRegistry;

public final class DatatypeUtils {

  private DatatypeUtils() {}

  public static boolean isList(Long type) {
    return TypeRegistry.getInstance().find(type).isListType();
  }

  /** The type's list type when multiple, else the type. */
  public static Long toInstanceType(Long type, boolean multiple) {
    return multiple ? TypeRegistry.getInstance().find(type).getList() : type;
  }

  /** The element type of a list type, else the type itself. */
  public static Long getPreDmiType(TypedValue tv) {
    Datatype datatype = TypeRegistry.getInstance().find(tv.getInstanceType());
    return datatype.isListType() ? datatype.getTypeOf() : datatype.getId();
  }

  public static boolean isDeactivated(Datatype datatype) {
    return datatype.isDeactivated();
  }

  /**
   * The index of each name along the property path: names[0] among the properties of the type,
   * names[1] among those of names[0]'s type, and so on.
   */
  public static int[] getNestedPropertyIndexes(Long type, String[] names, TypeService ts)
      throws InvalidTypeException, InvalidPropertyException {
    int[] indexes = new int[names.length];
    for (int i = 0; i < names.length; i++) {
      NamedTypedValue[] properties = ts.getTypes(new Long[] {type})[0].getProperties();
      indexes[i] = -1;
      for (int j = 0; j < properties.length && indexes[i] < 0; j++) {
        if (properties[j].getName().equals(names[i])) {
          indexes[i] = j;
        }
      }
      if (indexes[i] < 0) {
        throw new InvalidPropertyException("The type " + type + " has no property " + names[i]);
      }
      type = properties[indexes[i]].getInstanceType();
    }
    return indexes;
  }
}
