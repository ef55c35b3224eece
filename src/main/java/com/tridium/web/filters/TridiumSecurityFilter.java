package com.tridium.web.filters;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.baja.web.BXFrameOptionsEnum;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TridiumSecurityFilter is a filter that adds security related headers to responses:
 * strict transport security, x-frame-options, x-xss-protection and x-content-type-options.
 *
 */
public final class TridiumSecurityFilter
  implements Filter
{
  /**
   * Init the filter.
   */
  public void init(FilterConfig config)
    throws ServletException
  {
    // Looked up once at init and reused for every request; the frame-options setting is still read
    // from it on each request.
    webService = (BWebService) Sys.getService(BWebService.TYPE);
  }

  /**
   * Destroy the filter.
   */
  public void destroy()
  {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;

    // HSTS is sent only over secure connections, and a hstsMaxAge of 0 or below turns it off
    // entirely.
    if (req.isSecure() && maxAge > 0) // Only write header if it is secure
    {
      // The value is built once at class load, so a change to hstsMaxAge needs a restart. The
      // default 15552000 seconds is 180 days.
      resp.addHeader("Strict-Transport-Security", maxAgeStr);
    }

    // Any value other than deny or sameorigin adds no x-frame-options header.
    BXFrameOptionsEnum options = webService.getXFrameOptions();

    if (options == BXFrameOptionsEnum.deny)
    {
      resp.addHeader("x-frame-options", "deny");
    }
    else if (options == BXFrameOptionsEnum.sameorigin)
    {
      resp.addHeader("x-frame-options", "sameorigin");
    }

    // Empty only when the property was set to "default", in any case.
    if (!xssHeader.isEmpty())
    {
      resp.addHeader("x-xss-protection", xssHeader);
    }

    if (!contentTypeOptionsHeader.isEmpty())
    {
      resp.addHeader("x-content-type-options", contentTypeOptionsHeader);
    }

    // All headers are added before the chain runs, so they are in place before any body is
    // written.
    TridiumSecurityServletResponse securityResponse = new TridiumSecurityServletResponse(request, response);

    chain.doFilter(request, securityResponse);
  }


  // Private Attributes
  //////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * The Web Service.
   */
  private BWebService webService;

  /**
   * The max-age to put in the strict transport security headers
   */
  private static long maxAge = AccessController.doPrivileged((PrivilegedAction<Long>)()-> Long.getLong("hstsMaxAge", 15552000));

  /**
   * The string request for the max-age header value
   */
  private static String maxAgeStr = "max-age=" + TridiumSecurityFilter.maxAge;

  /**
   * The value of the x-xss-protection header value that should be used in the response.
   * Obtained from niagara.web.security.xssProtectionHeader, and default value is 1; mode=block.
   * A value of "default" means no header is sent.
   */
  private static String xssHeader = getXSSHeader();

  /**
   * Reads the property on each call, but the field caches the first result at class load.
   */
  public static String getXSSHeader()
  {
    String xssHeader = AccessController.doPrivileged((PrivilegedAction<String>)()->System.getProperty("niagara.web.security.xssProtectionHeader"));

    // An unset or empty property gives "1; mode=block", and "default" gives an empty string,
    // meaning no header.
    if (xssHeader == null || xssHeader.isEmpty())
    {
      xssHeader = "1; mode=block"; //default value
    }
    else if(xssHeader.equalsIgnoreCase("default")){
      xssHeader = "";
    }

    return xssHeader;
  }

  /**
   * The value of the x-content-type-options header value that should be used in the response.
   * Obtained from niagara.web.security.contentTypeOptionsHeader, and default value is nosniff.
   * A value of "default" means no header is sent.
   */
  private static String contentTypeOptionsHeader = getContentTypeOptionsHeader();

  public static String getContentTypeOptionsHeader()
  {
    String contentTypeOptionsHeader = AccessController.doPrivileged((PrivilegedAction<String>)()->System.getProperty("niagara.web.security.contentTypeOptionsHeader"));

    // An unset or empty property gives "nosniff", and "default" gives an empty string, meaning no
    // header.
    if (contentTypeOptionsHeader == null || contentTypeOptionsHeader.isEmpty())
    {
      contentTypeOptionsHeader = "nosniff"; //default value
    }
    else if(contentTypeOptionsHeader.equalsIgnoreCase("default")){
      contentTypeOptionsHeader = "";
    }

    return contentTypeOptionsHeader;
  }

}
