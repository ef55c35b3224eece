/*
 * Stand-in for the host framework: the station's file system, rooted at a folder on disk.
 */
package javax.baja.file;

import java.nio.file.Path;

import javax.baja.security.BPermissions;
import javax.baja.sys.Context;

public final class BFileSystem
  extends BFileSpace
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem()
  {
  }

  public void setRootFolder(Path folder)
  {
    rootFolder = folder;
  }

  public Path getRootFolder()
  {
    return rootFolder;
  }

  /**
   * The permissions of the context's user on the file system; none for a null context.
   */
  public BPermissions getPermissions(Context cx)
  {
    return cx == null ? BPermissions.none : cx.getPermissions();
  }

  private volatile Path rootFolder;
}
