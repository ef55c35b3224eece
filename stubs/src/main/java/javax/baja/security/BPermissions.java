/*
 * Stand-in for the host framework: a user's operator read and write permissions.
 */
package javax.baja.security;

public final class BPermissions
{
  public static final BPermissions none = new BPermissions(false, false);

  public BPermissions(boolean operatorRead, boolean operatorWrite)
  {
    this.operatorRead = operatorRead;
    this.operatorWrite = operatorWrite;
  }

  public boolean hasOperatorRead()
  {
    return operatorRead;
  }

  public boolean hasOperatorWrite()
  {
    return operatorWrite;
  }

  private final boolean operatorRead;
  private final boolean operatorWrite;
}
