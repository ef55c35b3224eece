/*
 * Stand-in for the host framework: a Jetty session whose timeout can be paused.
 */
package com.tridium.session;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;

public class NiagaraSession
  extends Session
{
  public NiagaraSession(SessionHandler handler, HttpServletRequest req, SessionData data)
  {
    super(handler, req, data);
  }

  /**
   * The session no longer expires; the returned token gives the timeout back on resume.
   */
  public Object pauseSessionTimeout()
  {
    int timeout = getMaxInactiveInterval();
    setMaxInactiveInterval(-1);
    return timeout;
  }

  public void resumeSessionTimeout(Object token)
  {
    if (token != null)
    {
      setMaxInactiveInterval((Integer)token);
    }
  }
}
