// Part of the platform stand-in (stubs/): a datatype of the type registry.
package com.torneno.suiteapi.type;

import com.torneno.type.TypeRegistry;

import javax.xml.namespace.QName;

public class Datatype {

  private final Long id;
  private final QName qName;
  private final Long list;
  private final Long typeOf;
  private final Long foundation;
  private final boolean deactivated;
  private final NamedTypedValue[] properties;

  /**
   * @param list the id of this type's list type, or null
   * @param typeOf for a list type, the id of its element type, else null
   */
  public Datatype(Long id, QName qName, Long list, Long typeOf, Long foundation, boolean deactivated,
      NamedTypedValue[] properties) {
    this.id = id;
    this.qName = qName;
    this.list = list;
    this.typeOf = typeOf;
    this.foundation = foundation;
    this.deactivated = deactivated;
    this.properties = properties;
  }

  public Long getId() {
    return id;
  }

  public QName getQName() {
    return qName;
  }

  public Long getList() {
    return list;
  }

  public Long getTypeOf() {
    return typeOf;
  }

  public boolean isListType() {
    return typeOf != null;
  }

  public boolean isDeactivated() {
    return deactivated;
  }

  /** The properties of a composite type, in order; none for others. */
  public NamedTypedValue[] getProperties() {
    return properties;
  }

  /** The id of the primitive type that the type is built on. */
  public static Long getFoundation(Long id) {
    return TypeRegistry.getInstance().find(id).foundation;
  }
}
