/*
 * Stand-in for the host framework: the station's services and type registry.
 */
package javax.baja.sys;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.registry.Registry;

public final class Sys
{
  public static void registerService(BIService service)
  {
    services.add(service);
  }

  public static Optional<BIService> findService(Type type)
  {
    return services.stream().filter(s -> type.getTypeInfo().getTypeClass().isInstance(s)).findFirst();
  }

  public static BIService getService(Type type)
  {
    // A missing service ends in an IllegalStateException in this stub, whereas the framework's Sys
    // throws ServiceNotFoundException.
    return findService(type).orElseThrow(() -> new IllegalStateException("No service of " + type.getTypeInfo().getTypeClass()));
  }

  public static boolean isStation()
  {
    return station;
  }

  public static void setStation(boolean running)
  {
    station = running;
  }

  public static Registry getRegistry()
  {
    return registry;
  }

  private static final List<BIService> services = new CopyOnWriteArrayList<>();
  private static final Registry registry = new Registry();
  private static volatile boolean station;
}
