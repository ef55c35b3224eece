import com.tridium.web.RequireJsUtil;

import java.io.PrintWriter;

import javax.baja.naming.BOrd;

/**
 * Writes the RequireJS configuration of a page whose main module is module://myModule/rc/main.js.
 */
public class RequireJsExample
{
  public static void main(String[] args)
    throws Exception
  {
    PrintWriter out = new PrintWriter(System.out);
    RequireJsUtil.make(false, null).requirejs(BOrd.make("module://myModule/rc/main.js"), out);
    out.flush();
  }
}
