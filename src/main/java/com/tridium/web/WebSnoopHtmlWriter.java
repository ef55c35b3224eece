package com.tridium.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.baja.naming.OrdTarget;
import javax.servlet.http.HttpServletRequest;

/**
 * The SnoopHtmlWriter of the web server: ord hrefs are rewritten to the URIs under which this
 * server serves them.
 */
public final class WebSnoopHtmlWriter
  extends SnoopHtmlWriter
{
  private WebSnoopHtmlWriter(Writer out)
  {
    super(out);
  }

  /**
   * Read the UTF-8 text of the stream and write it to out with its hrefs rewritten.
   */
  public static void pipe(OrdTarget target, HttpServletRequest req, InputStream in, Writer out)
    throws IOException
  {
    new WebSnoopHtmlWriter(out).pipe(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  /**
   * module://m/x.png gives /module/m/x.png and file:^a/b.png gives /file/a/b.png. Any other href
   * is written back unchanged.
   */
  protected String hrefToUri(String href, Optional<String> tagName)
  {
    if (href.startsWith(RequireJsUtil.initialModulePrefix))
    {
      return RequireJsUtil.getModulePrefix(false) + href.substring(RequireJsUtil.initialModulePrefix.length());
    }
    if (href.startsWith(fileOrdPrefix))
    {
      return fileUriPrefix + href.substring(fileOrdPrefix.length());
    }
    return href;
  }

  private static final String fileOrdPrefix = "file:^";
  private static final String fileUriPrefix = "/file/";
}
