/*
 * Stand-in for the host framework: the type of a class, as Sys and the registry know it.
 */
package javax.baja.sys;

import javax.baja.registry.TypeInfo;

public final class Type
{
  public Type(Class<?> typeClass)
  {
    this.typeInfo = new TypeInfo(typeClass);
  }

  public TypeInfo getTypeInfo()
  {
    return typeInfo;
  }

  private final TypeInfo typeInfo;
}
