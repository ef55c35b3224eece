/*
 * Stand-in for the host framework: a web development switch, on when the system property
 * niagara.webdev.NAME is true.
 */
package javax.baja.web;

public final class WebDev
{
  public static WebDev get(String name)
  {
    return new WebDev(name);
  }

  private WebDev(String name)
  {
    this.name = name;
  }

  public boolean isEnabled()
  {
    return Boolean.getBoolean("niagara.webdev." + name);
  }

  private final String name;
}
