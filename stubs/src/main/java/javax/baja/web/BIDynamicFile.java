/*
 * Stand-in for the host framework: a file whose content is written when it is requested.
 */
package javax.baja.web;

import java.io.Writer;

import javax.baja.file.BIFile;
import javax.baja.naming.OrdTarget;
import javax.servlet.http.HttpServletRequest;

public interface BIDynamicFile
  extends BIFile
{
  String getDynamicMimeType();

  void write(HttpServletRequest req, OrdTarget target, Writer out) throws Exception;
}
