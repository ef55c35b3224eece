package com.tridium.web;

import java.io.IOException;
import java.security.PrivilegedActionException;

import javax.servlet.ServletException;

/**
 * Helpers shared by the web servlets.
 */
public final class WebUtil
{
  private WebUtil()
  {
  }

  /**
   * Rethrow the exception wrapped by a privileged action: an IOException, ServletException or
   * RuntimeException as it is, anything else wrapped in a ServletException.
   */
  public static void handleServletPrivilegedException(PrivilegedActionException e)
    throws IOException, ServletException
  {
    Exception cause = e.getException();
    if (cause instanceof IOException)
    {
      throw (IOException)cause;
    }
    if (cause instanceof ServletException)
    {
      throw (ServletException)cause;
    }
    if (cause instanceof RuntimeException)
    {
      throw (RuntimeException)cause;
    }
    throw new ServletException(cause);
  }
}
