/*
 * Stand-in for the host framework: a file on disk. Its kind and MIME type come from its name:
 * .gz gives a BIGzipFile, a text type a BITextFile, anything else a plain file.
 */
package javax.baja.file;

import com.tridium.file.types.gzip.BIGzipFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.file.types.text.BITextFile;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;

import org.eclipse.jetty.http.MimeTypes;

public class BFile
  extends BObject
  implements BIFile
{
  public static BFile make(Path path, BFileSpace space)
  {
    String name = String.valueOf(path.getFileName());
    if (name.endsWith(".gz"))
    {
      return new GzipFile(path, space);
    }
    String mimeType = String.valueOf(mimeTypeOf(name));
    if (mimeType.startsWith("text/") || mimeType.contains("javascript") || mimeType.contains("json") || mimeType.contains("xml"))
    {
      return new TextFile(path, space);
    }
    return new BFile(path, space);
  }

  private BFile(Path path, BFileSpace space)
  {
    this.path = path;
    this.space = space;
  }

  private static String mimeTypeOf(String name)
  {
    return MimeTypes.getDefaultMimeByExtension(name);
  }

  public String getFileName()
  {
    return String.valueOf(path.getFileName());
  }

  public boolean isDirectory()
  {
    return Files.isDirectory(path);
  }

  public boolean isReadonly()
  {
    return BModule.isModuleFileSpace(space) || !Files.isWritable(path);
  }

  public BAbsTime getLastModified()
  {
    try
    {
      return BAbsTime.make(Files.getLastModifiedTime(path).toMillis());
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  public String getMimeType()
  {
    return mimeTypeOf(getFileName());
  }

  public BFileSpace getFileSpace()
  {
    return space;
  }

  public InputStream getInputStream() throws IOException
  {
    return Files.newInputStream(path);
  }

  public OutputStream getOutputStream() throws IOException
  {
    return Files.newOutputStream(path);
  }

  private static final class TextFile
    extends BFile
    implements BITextFile
  {
    private TextFile(Path path, BFileSpace space)
    {
      super(path, space);
    }
  }

  private static final class GzipFile
    extends BFile
    implements BIGzipFile
  {
    private GzipFile(Path path, BFileSpace space)
    {
      super(path, space);
    }

    public String getGzippedMimeType()
    {
      String name = getFileName();
      return mimeTypeOf(name.substring(0, name.length() - ".gz".length()));
    }
  }

  private final Path path;
  private final BFileSpace space;
}
