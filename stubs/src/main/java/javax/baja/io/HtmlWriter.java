/*
 * Stand-in for the host framework: a PrintWriter for HTML.
 */
package javax.baja.io;

import java.io.PrintWriter;
import java.io.Writer;

public class HtmlWriter
  extends PrintWriter
{
  public HtmlWriter(Writer out)
  {
    super(out);
  }
}
