/*
 * Stand-in for the host framework: a resolved ord, carrying the context it was resolved in.
 */
package javax.baja.naming;

import javax.baja.security.BPermissions;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public final class OrdTarget
  extends Context
{
  public OrdTarget(BOrd ord, BObject object, Context cx)
  {
    super(cx == null ? "en" : cx.getLanguage(), cx == null ? BPermissions.none : cx.getPermissions());
    this.ord = ord;
    this.object = object;
  }

  public BObject get()
  {
    return object;
  }

  public BOrd getOrd()
  {
    return ord;
  }

  public boolean canRead()
  {
    return getPermissions().hasOperatorRead();
  }

  public boolean canWrite()
  {
    return getPermissions().hasOperatorWrite();
  }

  private final BOrd ord;
  private final BObject object;
}
