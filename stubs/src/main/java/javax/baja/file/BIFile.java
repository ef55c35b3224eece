/*
 * Stand-in for the host framework: a file of a file space.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BAbsTime;

public interface BIFile
{
  String getFileName();

  boolean isDirectory();

  boolean isReadonly();

  BAbsTime getLastModified();

  String getMimeType();

  BFileSpace getFileSpace();

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;
}
