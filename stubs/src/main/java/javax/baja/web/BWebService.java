/*
 * Stand-in for the host framework: the web service. Its settings are read from system
 * properties on each call, so a start can set them.
 */
package javax.baja.web;

import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;

public class BWebService
  extends BObject
  implements BIService
{
  public static final Type TYPE = new Type(BWebService.class);

  /**
   * niagara.web.xFrameOptions: deny, sameorigin (the default) or any.
   */
  public BXFrameOptionsEnum getXFrameOptions()
  {
    return BXFrameOptionsEnum.valueOf(System.getProperty("niagara.web.xFrameOptions", "sameorigin"));
  }

  public CacheConfig getCacheConfig()
  {
    return new CacheConfig();
  }

  public static final class CacheConfig
  {
    /**
     * niagara.web.cacheConfig.enabled, false by default.
     */
    public boolean getEnabled()
    {
      return Boolean.getBoolean("niagara.web.cacheConfig.enabled");
    }

    /**
     * niagara.web.cacheConfig.cachedFileExtensions: "*", "" (the default) or a list such as "js,css".
     */
    public String getCachedFileExtensions()
    {
      return System.getProperty("niagara.web.cacheConfig.cachedFileExtensions", "");
    }
  }
}
