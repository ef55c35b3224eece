/*
 * Stand-in for the host framework: the type registry. The concrete types of a type are the
 * classes that java.util.ServiceLoader finds for it.
 */
package javax.baja.registry;

import java.util.ServiceLoader;

import javax.baja.sys.BAbsTime;

public final class Registry
{
  public TypeInfo[] getConcreteTypes(TypeInfo typeInfo)
  {
    return ServiceLoader.load(typeInfo.getTypeClass()).stream()
      .map(provider -> new TypeInfo(provider.type()))
      .toArray(TypeInfo[]::new);
  }

  public BAbsTime getLastBuildTime()
  {
    return buildTime;
  }

  private final BAbsTime buildTime = BAbsTime.now();
}
