/*
 * Stand-in for the host framework: stream helpers.
 */
package javax.baja.nre.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil
{
  public static void pipe(InputStream in, OutputStream out)
    throws IOException
  {
    in.transferTo(out);
  }
}
