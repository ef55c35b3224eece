/*
 * Stand-in for the host framework: an ord, resolving file:^a/b against the file system's root
 * folder and module://m/a/b against folder m of the modules folder.
 */
package javax.baja.naming;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public final class BOrd
{
  public static final BOrd NULL = new BOrd("null");

  public static BOrd make(String ord)
  {
    return new BOrd(ord);
  }

  private BOrd(String ord)
  {
    this.ord = ord;
  }

  public boolean isNull()
  {
    return "null".equals(ord);
  }

  public String toString()
  {
    return ord;
  }

  public BObject get(BObject base, Context cx)
  {
    return resolve(base, cx).get();
  }

  /**
   * Throws an unchecked exception when the ord names no existing file.
   */
  public OrdTarget resolve(BObject base, Context cx)
  {
    return new OrdTarget(this, getFileSpace().findFile(getFilePath()), cx);
  }

  public BFileSpace getFileSpace()
  {
    if (ord.startsWith(FILE))
    {
      return BFileSystem.INSTANCE;
    }
    if (ord.startsWith(MODULE))
    {
      return BModule.make(ord.substring(MODULE.length()).split("/", 2)[0]);
    }
    throw new IllegalArgumentException("Cannot resolve " + ord);
  }

  /**
   * The path of the file inside its file space.
   */
  public String getFilePath()
  {
    if (ord.startsWith(FILE))
    {
      return ord.substring(FILE.length());
    }
    String[] moduleAndPath = ord.substring(MODULE.length()).split("/", 2);
    return moduleAndPath.length > 1 ? moduleAndPath[1] : "";
  }

  private static final String FILE = "file:^";
  private static final String MODULE = "module://";
  private final String ord;
}
