/*
 * Tests the script text that RequireJsUtil writes for a page. The checks cover the server and
 * local-workbench module prefixes, the data-main module, the remote-logging config, configs
 * written by registered BIRequireJsConfig classes, and the escaping of system properties. Each
 * test writes into a StringWriter and checks fragments of the result, except the property test,
 * which compares the whole define block.
 */
package com.tridium.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.logging.BLoggingService;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.js.BIRequireJsConfig;

import org.junit.jupiter.api.Test;

public class RequireJsUtilTest
{
  @Test
  void requirejsWritesThePageConfiguration() throws Exception
  {
    String out = write(false, "module://m/rc/main.js");
    assertTrue(out.startsWith("<script type='text/javascript'>var require"));
    assertTrue(out.contains("require.paths.nmodule=require.paths.nmodule || '/module';"));
    assertTrue(out.contains("data-main='/module/m/rc/main.js' src='/module/js/com/tridium/js/ext/require/require.min.js?version="));
    assertTrue(out.contains("define('niagaraSystemProperties'"));
  }

  @Test
  void localWorkbenchUsesWorkbenchUris() throws Exception
  {
    String out = write(true, "module://m/rc/main.js");
    assertTrue(out.contains("require.paths.nmodule=require.paths.nmodule || 'https://workbench/module';"));
    assertTrue(out.contains("data-main='nmodule/m/rc/main'"));

    StringWriter config = new StringWriter();
    // This overload is given BOrd.NULL and a config.js ord. It should write a plain script tag for
    // the config file under the workbench prefix, with a version query.
    RequireJsUtil.make(true, null).requirejs(BOrd.NULL, BOrd.make("module://m/rc/config.js"), config);
    assertTrue(config.toString().startsWith("<script type='text/javascript' src='https://workbench/module/m/rc/config.js?version="));
  }

  @Test
  void logConfigOnlyWithRemoteLogging() throws Exception
  {
    BLoggingService logging = new BLoggingService();
    // The logging service is registered with remote logging off, so the page script must not
    // configure the Log module. The "null" ord string serves as a main that points to no module.
    Sys.registerService(logging);
    assertFalse(write(false, "null").contains("nmodule/js/rc/log/Log"));
    logging.setEnableRemoteLogging(true);
    StringWriter out = new StringWriter();
    // requirejsNoHtml writes the config without the script wrapper. With remote logging on, it
    // should include the logger levels for the Log module.
    RequireJsUtil.make(false, null).requirejsNoHtml(out);
    assertTrue(out.toString().contains("require.config['nmodule/js/rc/log/Log']={\nlogLevels:{"));
    logging.setEnableRemoteLogging(false);
  }

  @Test
  void registryConfigsAreWrittenInsideTheScript() throws Exception
  {
    // TestConfig writes require.test with the module prefix. It should appear immediately before
    // the closing script tag, with prefix '/module/', which has a trailing slash unlike the
    // nmodule path '/module'.
    assertTrue(write(false, "null").contains("require.test='/module/';\n</script>"));
  }

  @Test
  void systemPropertiesAreEscapedAndUnsetOnesDropped()
  {
    // The value a"b\ must come out as the JSON string "a\"b\\". Because the expected text holds
    // this one key only, any other property the method knows about but that is unset must be left
    // out.
    System.setProperty("niagara.webTableMaxLength", "a\"b\\");
    try
    {
      assertEquals("define('niagaraSystemProperties', function () {\n  return {\n    \"niagara.webTableMaxLength\": \"a\\\"b\\\\\"\n  };\n});\n",
        RequireJsUtil.make(false, null).defineSystemProperties());
    }
    finally
    {
      // Cleared in finally so that later tests see the property unset even when the assertion
      // fails.
      System.clearProperty("niagara.webTableMaxLength");
    }
  }

  private static String write(boolean localWorkbench, String main) throws IOException
  {
    StringWriter out = new StringWriter();
    RequireJsUtil.make(localWorkbench, null).requirejs(BOrd.make(main), out);
    return out.toString();
  }

  /**
   * Found by the registry through META-INF/services.
   */
  public static class TestConfig
    implements BIRequireJsConfig
  {
    public void write(Writer out, String modulePrefix, boolean webDev, Context cx) throws IOException
    {
      out.write("require.test='" + modulePrefix + "';\n");
    }
  }
}
