// Part of the platform stand-in (stubs/): datatype lookups by name.
package com.torneno.process.xmlconversion;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeRegistry;

import javax.xml.namespace.QName;

public final class TypedValueConverter {

  private TypedValueConverter() {}

  /** The latest version of the type with the name, or null. */
  public static Datatype getLatestDatatypeByQName(TypeService ts, QName qName) {
    return ((TypeRegistry) ts).getLatestByQName(qName);
  }
}
