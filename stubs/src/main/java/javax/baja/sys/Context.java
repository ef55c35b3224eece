/*
 * Stand-in for the host framework: the context of a call, with the user's language and permissions.
 */
package javax.baja.sys;

import javax.baja.security.BPermissions;

public class Context
{
  public Context(String language, BPermissions permissions)
  {
    this.language = language;
    this.permissions = permissions;
  }

  public String getLanguage()
  {
    return language;
  }

  public BPermissions getPermissions()
  {
    return permissions;
  }

  private final String language;
  private final BPermissions permissions;
}
