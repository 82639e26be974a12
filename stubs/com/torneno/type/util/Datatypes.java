// Part of the platform stand-in (stubs/): datatype names.
package com.torneno.type.util;

import com.torneno.suiteapi.type.Datatype;

import javax.xml.namespace.QName;

public final class Datatypes {

  private Datatypes() {}

  public static QName getDatatypeExternalQName(Datatype datatype) {
    return datatype.getQName();
  }
}
