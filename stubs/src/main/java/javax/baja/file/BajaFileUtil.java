/*
 * Stand-in for the host framework: the file writer that checks the user's permission and writes
 * a file of the file system.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.baja.naming.BOrd;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;

public final class BajaFileUtil
{
  public static BajaFileWriter getDefaultFileWriter()
  {
    return new BajaFileWriter();
  }

  public static final class BajaFileWriter
  {
    public boolean isWritable(BOrd ord, Context cx)
    {
      BFileSpace space = ord.getFileSpace();
      Path path = space.toPath(ord.getFilePath());
      return BFileSystem.INSTANCE.getPermissions(cx).hasOperatorWrite() &&
        !BModule.isModuleFileSpace(space) && !Files.isDirectory(path) &&
        (!Files.exists(path) || Files.isWritable(path));
    }

    public void replaceFile(BOrd ord, InputStream content, Context cx)
      throws IOException
    {
      if (!isWritable(ord, cx))
      {
        throw new IOException("Cannot write " + ord);
      }
      Path path = ord.getFileSpace().toPath(ord.getFilePath());
      Files.createDirectories(path.getParent());
      Files.copy(content, path, StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
