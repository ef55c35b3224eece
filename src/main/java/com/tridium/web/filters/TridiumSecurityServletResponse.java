/*
 * Wraps an HTTP response and overrides nothing, so every call goes straight to the wrapped
 * response. The request argument is ignored, and a response that is not an HttpServletResponse
 * fails the cast with ClassCastException.
 */
package com.tridium.web.filters;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response that TridiumSecurityFilter hands down the chain.
 */
public final class TridiumSecurityServletResponse
  extends HttpServletResponseWrapper
{
  public TridiumSecurityServletResponse(ServletRequest request, ServletResponse response)
  {
    super((HttpServletResponse)response);
  }
}
