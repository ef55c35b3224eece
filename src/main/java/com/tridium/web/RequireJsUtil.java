package com.tridium.web;

import com.tridium.json.JSONObject;
import com.tridium.logging.BLoggingService;

import java.io.IOException;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.WebDev;
import javax.baja.web.js.BIRequireJsConfig;
import javax.baja.web.js.JsInfo;

/**
 * Writes the RequireJS configuration (lex, paths, etc.) used by web pages,
 * either served remotely or loaded locally in workbench.
 */
public final class RequireJsUtil
{
  /**
   * constructor
   * 
   * @param localWorkbench if true then references to web resources will be
   * uri's such as https://workbench/module/localModule:MyModuleWebResource.
   * If false then uri's will be like /module/localModule:MyModuleWebResource.
   * @param cx context used to pick the lexicon language and the log levels; may be null.
   */
  private RequireJsUtil(boolean localWorkbench, Context cx)
  {
    // The module prefix is fixed here from localWorkbench, so every path written by this instance
    // uses the same prefix.
    this.useLocalWbRc = localWorkbench;
    this.modulePrefix = getModulePrefix(localWorkbench);
    this.cx = cx;
  }
  
  /**
   * Create a new instance.
   * 
   * @param localWorkbench if true then references to web resources will be
   * uri's such as https://workbench/module/localModule:MyModuleWebResource.
   * If false then uri's will be like /module/localModule:MyModuleWebResource.
   * @param cx context used to pick the lexicon language and the log levels; may be null.
   */
  public static RequireJsUtil make(boolean localWorkbench, Context cx)
  {
    return new RequireJsUtil(localWorkbench, cx);
  }

  /**
   * Write the RequireJS configuration as HTML script tags, without a main module.
   */
  public void requirejs(Writer out) throws IOException
  {
    // BOrd.NULL means no data-main attribute is written on the require.js script tag.
    requirejs(BOrd.NULL, out);
  }

  public void requirejsNoHtml(Writer out) throws IOException
  {
    // This is the same preamble as the HTML form, but as plain script. With html false, no
    // require.js tag, Promise config or niagaraSystemProperties module is written.
    out.write("var require = typeof require === 'undefined' ? {} : require;\n");
    createRequireJs(BOrd.NULL, out, false);
  }

  /**
   * Write the RequireJS configuration as HTML script tags.
   */
  public void requirejs(BOrd requireJsMain, Writer out) throws IOException
  {
    // The global require object is the config RequireJS reads when it loads. It is created only if
    // absent, so a value set by an earlier script is kept. Every later line uses the x = x ||
    // default pattern, so settings already present win over these defaults.
    out.write("<script type='text/javascript'>var require = typeof require === 'undefined' ? {} : require;</script>\n");
    createRequireJs(requireJsMain, out, true);
  }

  /**
   * Write the RequireJS configuration as HTML script tags, preceded by the given script.
   */
  public void requirejs(BOrd requireJsMain, String requireJs, Writer out) throws IOException
  {
    // The given script runs before the defaults, so any require.* value it sets survives the ||
    // defaults written afterwards.
    out.write("<script type='text/javascript'>");
    out.write(requireJs);
    out.write("</script>\n");

    createRequireJs(requireJsMain, out, true);
  }

  /**
   * Write the RequireJS configuration as HTML script tags, preceded by a script tag
   * loading the given config file.
   */
  public void requirejs(BOrd requireJsMain, BOrd configFileOrd, Writer out) throws IOException
  {
    out.write("<script type='text/javascript' src='");
    out.write(TextUtil.replace(configFileOrd.toString(), "module://", getModulePrefix(useLocalWbRc)));
    out.write("?version=");
    out.write(getUrlVersion());
    out.write("'></script>\n");
    
    createRequireJs(requireJsMain, out, true);
  }

  /**
   * Output canonical (shared between workbench and ws) requireJs config
   */
  private void createRequireJs(BOrd requireJsMain, Writer out, boolean html) throws IOException
  {
    final boolean isWebDevBajaScript = isWebDevBajaScript();
    final boolean isWebDevJs = isWebDevJs();
    // This is computed once so every urlArgs and script src in this output carries the same
    // version, even with debug args, where each call returns the current millis.
    final String urlVersion = getUrlVersion();

    final ConfigBuilder builder = new ConfigBuilder(out);
    
    if (html)
    {
      builder.w("<script type='text/javascript'>");
    }
    
    // general
    builder
      .w("require.urlArgs=require.urlArgs ||  'version=%s';", urlVersion)
      .w("require.waitSeconds=0;")
      .w("require.config=require.config || {};")
      .w("require.config.ord=require.config.ord || {};")
      .w("require.config.ord.useLocalWbRc=%s;", useLocalWbRc)
      .w("require.config.baja=require.config.baja || {};")
      .w("require.config.baja.webdev=%s;", isWebDevBajaScript)
      .w("require.config.baja.offline=%s;", !Sys.isStation())
      .w("require.config.lex=require.config.lex || {};")
      .w("require.config.lex.webdev=%s;", isWebDevJs)
      ;

    // hbs/i18n
    builder
      .w("require.hbs=require.hbs || {};")
      .w("require.hbs.i18n=require.hbs.i18n===undefined?false:require.hbs.i18n;")
      .w("require.hbs.helpers=require.hbs.helpers===undefined?false:require.hbs.helpers;");
    
    // hbs/fetchText
    // fetches text resources via rpc when offline, otherwise via ajax with module:// uris
    // turned into /module/ paths
    builder.w(
"require.hbs.fetchText = function (uri, callback) {\n" +
"  function unmodularize(href) {\n" +
"    var res;\n" +
"    if (href) {\n" +
"      res = /^module:\\/\\/(.+)$/.exec(href);\n" +
"      if (res && res[1]) {\n" +
"        href = '/module/' + res[1];\n" +
"      }\n" +
"    }\n" +
"    return href;\n" +
"  }\n" +
"  \n" +
"  require(['baja!', 'jquery'], function (baja, $) {\n" +
"    if (baja.isOffline()) {\n" +
"      uri = /([^?]*)\\??.*/.exec(uri)[1];\n" +
"      uri = uri.replace('" + RequireJsUtil.wbModulePrefix + "', 'module://');\n" +
"      baja.rpc('type:web:FileRpc', 'readTextFile', uri)\n" +
"        .then(function (text) {\n" +
"          callback(text, uri);\n" +
"        });\n" +
"    }\n" +
"    else {\n" +
"      $.ajax(unmodularize(uri)).then(function (text) {\n" +
"        callback(text, uri);\n" +
"      });\n" +
"    }\n" +
"  });\n" +
"};");

    // lex
    builder.w("require.config['nmodule/js/rc/lex/lex']={storageId:'%s, lex: %s'};",
            urlVersion,
            (cx != null ? cx.getLanguage() : "en"));

    // log
    final JSONObject logLevels = getLogLevelsConfig(cx);
    // The Log module config is only written when a logging service exists and remote logging is
    // enabled.
    if (logLevels != null)
    {
      builder.w("require.config['nmodule/js/rc/log/Log']={")
             .w("logLevels:" + logLevels + ",")
             .w("logHandlers: ['nmodule/js/rc/log/handlers/rpcHandler']")
             .w("};");
    }

    // plugin map
    builder.w("require.map=require.map || {};")
           .w("require.map['*']=require.map['*'] || {};")
           ;


    builder.w("require.paths=require.paths || {};")
           .w("require.paths.nmodule=require.paths.nmodule || '%s';", modulePrefix.substring(0, modulePrefix.length() - 1))
           ;

    // paths
    builder
           .path("Promise", "js/rc/bluebird/bluebird", isWebDevJs ? "" : ".min")
           .path("bajaScript", "bajaScript/rc")
           .path("bajaux", "bajaux/rc")
           .path("jquery", "js/rc/jquery/jquery-3.2.0", isWebDevJs ? "" : ".min")
           .path("dialogs", "js/rc/dialogs/dialogs")
           .plugin("lex", "js/rc/lex/lexplugin")
           .plugin("log", "js/rc/log/logPlugin")
           .path("css", "js/com/tridium/js/ext/require/css")
           .path("text", "js/com/tridium/js/ext/require/text")
           .path("baja", "bajaScript/rc/plugin/baja")
           
           // third party libraries
           .path("Handlebars", "js/rc/handlebars/handlebars", isWebDevJs ? "-v4.0.6" : ".min-v4.0.6")
           .path("underscore", "js/rc/underscore/underscore", isWebDevJs ? "" : ".min")
           .path("hbs", "js/rc/require-handlebars-plugin/hbs", isWebDevJs ? "" : ".built.min")
           .path("moment", "js/rc/moment/moment.min")
           .path("d3", "js/rc/d3/d3", isWebDevJs ? "" : ".min")
           .path("hx", "hx/javax/baja/hx/hx")
           .path("jqueryContextMenu", "js/rc/jquery/contextMenu/jquery.contextMenu")
           .path("ace", "js/rc/ace");
    
    // shims for libraries that are not loaded as AMD modules
    builder
      .w("require.shim=require.shim || {};")
      .w("require.shim.d3=require.shim.d3 || {};")
      .w("require.shim.d3.exports=require.shim.d3.exports || 'd3';")
      .w("require.shim.jqueryContextMenu=require.shim.jqueryContextMenu || {deps:['jquery'],exports:'jQuery'};");
    
    // add additional customizations
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BIRequireJsConfig.TYPE.getTypeInfo()))
    {
      // Each concrete BIRequireJsConfig type writes straight to out. This loop must stay before
      // the closing script tag below, so its output lands inside the same script.
      final BIRequireJsConfig requireJsConfig = (BIRequireJsConfig)t.getInstance();
      requireJsConfig.write(out, modulePrefix, isWebDevJs, cx);
    }

    if (html)
    {
      builder.w("</script>");
      
      // load requirejs
      builder
        .w("<script type='text/javascript' %s src='%sjs/com/tridium/js/ext/require/%s?version=%s'></script>",
            (!requireJsMain.isNull() ? String.format("data-main='%s'", useLocalWbRc ? JsInfo.toRequireJsId(requireJsMain) : TextUtil.replace(requireJsMain.toString(), "module://", modulePrefix)) : ""),
            modulePrefix,
            (isWebDevJs ? "require.js" : "require.min.js"),
            urlVersion);

      // outside of webdev mode, load the built and minified core js bundle
      if (!isWebDevJs)
      {
        // The built core bundle is loaded only when js webdev is off.
        builder
                .w("<script type='text/javascript' src='%sjs/rc/js.built.min.js?version=%s'></script>",
                        modulePrefix,
                        urlVersion);
      }
      
      // Configure Bluebird promise debug warnings only for webDev.
      boolean promiseDebug = isWebDevJs && !noPromiseWarnings;
      // Bluebird warnings and long stack traces are both on only in js webdev mode without
      // -Dniagara.noPromiseWarnings=true; otherwise both are off.
      writePromiseConfig(builder, promiseDebug, promiseDebug);
            

      // define the system properties that we expose to client side code, as {@code define()}-able module.
      // clients should request this module to get access to niagara system properties.
      builder.w("<script type='text/javascript'>%s</script>", defineSystemProperties());
    }
  }

  /**
   * In the browser this returns early if the loaded Promise has no config function, so the page
   * does not fail on it.
   */
  private static void writePromiseConfig(ConfigBuilder builder, boolean warnings, boolean longStackTraces) throws IOException {
    builder
            .w(
                    "<script type='text/javascript'>" +
                    "require(['Promise'], function (Promise) {" +
                    "if (!Promise.config) { return; }" +
                    "Promise.config({" +
                      "warnings: " + warnings + "," +
                      " longStackTraces: " + longStackTraces + "," +
                      " cancellation: false," +
                      " monitoring: false" +
                    "});" +
                    "});" +
                    "</script>");
  }

  /**
   * Returns the client side log levels if remote logging is enabled in the logging service.
   * 
   * @param cx (may be null)
   * @return null if remote logging is not enabled or there is no logging service
   */
  private static JSONObject getLogLevelsConfig(Context cx)
  {
    // Sys.findService yields an Optional here. An absent service and disabled remote logging both
    // give null.
    return Sys.findService(BLoggingService.TYPE)
      .map(x ->
      {
        final BLoggingService loggingService = (BLoggingService)x;
        return (loggingService.getEnableRemoteLogging() ? new JSONObject(loggingService.getLevels(cx)) : null);
      })
      .orElse(null);
  }

  /**
   * When the VM argument {@code -Dniagara.requirejs.debugArgs=true} is set, the URL argument
   * is always different so the browser does not cache the resources.
   * <p>
   * @return the current time if the debug arg flag is set, otherwise the registry build time.
   */
  private static String getUrlVersion()
  {
    // With debug args the value is the current millis and changes on every call, which defeats
    // browser caching. Otherwise it only changes when the registry is rebuilt.
    return (DEBUG_ARGS ? String.valueOf(BAbsTime.now().getMillis()) : String.valueOf(Sys.getRegistry().getLastBuildTime().getMillis()));
  }

  /**
   * Builds Niagara's {@code niagaraSystemProperties} module for client modules to use
   * exposed system properties.
   *
   * @return uses the system properties at time of writing to define a module with the properties of
   * interest.
   */
  public String defineSystemProperties()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("define('").append("niagaraSystemProperties").append("', function () {\n");
    sb.append("  return {\n");
    sb.append("    ");

    // System properties are read inside doPrivileged so the read works under a security manager.
    // Unset properties give null and are dropped, so the module holds only defined ones, e.g.
    // "niagara.webTableMaxLength": "500".
    String jsonPairs = AccessController.doPrivileged((PrivilegedAction<String>)
      () -> getExposedSystemProperties().stream()
        .map(RequireJsUtil::toJsonPair)
        .filter(Objects::nonNull)
        .collect(Collectors.joining(",\n    "))
    );
    sb.append(jsonPairs);

    sb.append("\n  };\n");
    sb.append("});\n");

    return sb.toString();
  }

  /**
   * Given a system property key returns a JSON pair representing that system property.
   * @param propKey the key of the property
   * @return a string representing the property in JSON format as its key and current value.
   * Returns {@code null} if the system property is not defined.
   */
  private static String toJsonPair(String propKey)
  {
    String propValue = System.getProperty(propKey);
    if (propValue != null)
    {
      // Backslashes are doubled before quotes are escaped; the reverse order would double the
      // backslashes just added. For example, a"b\ becomes a\"b\\.
      propValue = propValue.replace("\\", "\\\\").replace("\"", "\\\"");
      return String.join("", "\"", propKey, "\": \"", propValue, "\"");
    }
    else
    {
      return null;
    }
  }

  private List<String> getExposedSystemProperties()
  {
    return Arrays.asList(EXPOSED_SYSTEM_PROPERTIES);
  }
  
  /**
   * Writes RequireJS configuration lines, one per call.
   */
  private class ConfigBuilder
  {
    private final Writer writer;
    
    private ConfigBuilder(Writer writer)
    {
      this.writer = writer;
    }
    
    /**
     * The text is a String.format pattern even when there are no args, so a literal % in it must
     * be written as %%.
     */
    private ConfigBuilder w(String format, Object... args) throws IOException
    {
      writer.write(String.format(format, args));
      writer.write("\n");
      return this;
    }
    
    private ConfigBuilder plugin(String name, String uri) throws IOException
    {
      // This maps the plugin name to its nmodule id for every module, e.g. lex to
      // nmodule/js/rc/lex/lexplugin. In js webdev an explicit path to the unbuilt file is added as
      // well.
      w("require.map['*']['" + name + "']='nmodule/" + uri + "';");
      if (isWebDevJs())
      {
        w("require.paths['nmodule/%s']=require.paths['nmodule/%s'] || '%s%s';", uri, uri, modulePrefix, uri);
      }
      return this;
    }

    private ConfigBuilder path(String name, String uri) throws IOException
    {
      return path(name, uri, "");
    }

    private ConfigBuilder path(String name, String uri, String suffix) throws IOException
    {
      // For example, path("jquery", "js/rc/jquery/jquery-3.2.0", ".min") remotely writes
      // require.paths.jquery=require.paths.jquery || '/module/js/rc/jquery/jquery-3.2.0.min';
      return w("require.paths.%s=require.paths.%s || '%s%s%s';", name, name, modulePrefix, uri, suffix);
    }
  }
  
  private boolean isWebDevJs()
  {
    return WebDev.get("js").isEnabled();
  }

  private boolean isWebDevBajaScript()
  {
    return WebDev.get("bajaScript").isEnabled();
  }

  public static final String wbModulePrefix = "https://" +  RequireJsUtil.wbHostName + "/module/";

  public static final String remoteModulePrefix = "/module/";

  static public String getModulePrefix(boolean useLocalWbRc)
  {
    return (useLocalWbRc ? RequireJsUtil.wbModulePrefix : RequireJsUtil.remoteModulePrefix);
  }

  private final boolean useLocalWbRc;
  private final String  modulePrefix;
  private final Context cx;

  /**
   * This is read once at class load, inside doPrivileged so a security manager does not block the
   * property read.
   */
  private static final boolean DEBUG_ARGS = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.requirejs.debugArgs"));

  public static final String initialModulePrefix   = "module://";
  public static final String wbHostName            = "workbench";

  private final static boolean noPromiseWarnings = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.noPromiseWarnings"));
  
  /**
   * List of system properties that get exposed to client-side code as well as the
   * niagaraSystemProperties module at write time.
   */
  private static String[] EXPOSED_SYSTEM_PROPERTIES =
  {
    "niagara.nav.touch.scanRate",
    "niagara.webChart.autoSamplingSize",
    "niagara.webChart.maxSamplingSize",
    "niagara.webChart.maxSeriesCapacity",
    "niagara.webTableMaxLength"
  };
}
