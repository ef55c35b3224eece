/*
 * Stand-in for the host framework: a module's addition to the RequireJS configuration.
 */
package javax.baja.web.js;

import java.io.IOException;
import java.io.Writer;

import javax.baja.sys.Context;
import javax.baja.sys.Type;

public interface BIRequireJsConfig
{
  Type TYPE = new Type(BIRequireJsConfig.class);

  void write(Writer out, String modulePrefix, boolean webDev, Context cx) throws IOException;
}
