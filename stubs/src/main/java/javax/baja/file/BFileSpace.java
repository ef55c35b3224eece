/*
 * Stand-in for the host framework: a space of files under a root folder on disk.
 */
package javax.baja.file;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import javax.baja.sys.BObject;

public abstract class BFileSpace
  extends BObject
{
  public abstract Path getRootFolder();

  public Path toPath(String filePath)
  {
    return getRootFolder().resolve(filePath);
  }

  /**
   * Throws an unchecked exception when there is no such file.
   */
  public BFile findFile(String filePath)
  {
    Path path = toPath(filePath);
    if (!Files.exists(path))
    {
      throw new UncheckedIOException(new NoSuchFileException(path.toString()));
    }
    return BFile.make(path, this);
  }
}
