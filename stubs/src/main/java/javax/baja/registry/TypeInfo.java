/*
 * Stand-in for the host framework: what the registry knows of a type; getInstance makes a new one.
 */
package javax.baja.registry;

public final class TypeInfo
{
  public TypeInfo(Class<?> typeClass)
  {
    this.typeClass = typeClass;
  }

  public Class<?> getTypeClass()
  {
    return typeClass;
  }

  public Object getInstance()
  {
    try
    {
      return typeClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make " + typeClass, e);
    }
  }

  private final Class<?> typeClass;
}
