/*
 * Stand-in for the host framework: turns module://m/rc/a/b.js into the RequireJS id nmodule/m/rc/a/b.
 */
package javax.baja.web.js;

import javax.baja.naming.BOrd;

public final class JsInfo
{
  public static String toRequireJsId(BOrd ord)
  {
    String id = ord.toString().replace("module://", "nmodule/");
    return id.endsWith(".js") ? id.substring(0, id.length() - ".js".length()) : id;
  }
}
