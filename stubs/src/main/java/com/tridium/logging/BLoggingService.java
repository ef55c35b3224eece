/*
 * Stand-in for the host framework: the logging service, over java.util.logging.
 */
package com.tridium.logging;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class BLoggingService
  extends BObject
  implements BIService
{
  public static final Type TYPE = new Type(BLoggingService.class);

  public boolean getEnableRemoteLogging()
  {
    return enableRemoteLogging;
  }

  public void setEnableRemoteLogging(boolean enabled)
  {
    enableRemoteLogging = enabled;
  }

  /**
   * The loggers that have a level set, by name.
   */
  public Map<String, String> getLevels(Context cx)
  {
    Map<String, String> levels = new TreeMap<>();
    LogManager manager = LogManager.getLogManager();
    for (String name : Collections.list(manager.getLoggerNames()))
    {
      Logger logger = manager.getLogger(name);
      if (logger != null && logger.getLevel() != null)
      {
        levels.put(name, logger.getLevel().getName());
      }
    }
    return levels;
  }

  private volatile boolean enableRemoteLogging;
}
