/*
 * Stand-in for the host's web server: runs FileServlet and TridiumSecurityFilter in Jetty, and
 * resolves each file request to its target first, as the host does.
 * Arguments: FILES_FOLDER MODULES_FOLDER PORT [THEME_NAME]
 */
package com.tridium.jetty;

import com.tridium.session.NiagaraSession;
import com.tridium.web.filters.TridiumSecurityFilter;
import com.tridium.web.servlets.FileServlet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Objects;

import javax.baja.file.BFileSystem;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class WebServer
{
  public static void main(String[] args)
    throws Exception
  {
    start(Paths.get(args[0]), Paths.get(args[1]), Integer.parseInt(args[2]), args.length > 3 ? args[3] : null, true).join();
  }

  /**
   * Start the server on localhost; port 0 takes a free port. The user of every request has
   * operator read, and operator write when operatorWrite is true.
   */
  public static Server start(Path filesFolder, Path modulesFolder, int port, String themeName, boolean operatorWrite)
    throws Exception
  {
    BFileSystem.INSTANCE.setRootFolder(filesFolder);
    BModule.setModulesFolder(modulesFolder);
    Sys.registerService(new BWebService());
    Sys.setStation(true);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    DefaultSessionCache sessionCache = new DefaultSessionCache(context.getSessionHandler())
    {
      @Override
      public Session newSession(HttpServletRequest req, SessionData data)
      {
        return new NiagaraSession(getSessionHandler(), req, data);
      }
    };
    sessionCache.setSessionDataStore(new NullSessionDataStore());
    context.getSessionHandler().setSessionCache(sessionCache);

    EnumSet<DispatcherType> requests = EnumSet.of(DispatcherType.REQUEST);
    context.addFilter(TridiumSecurityFilter.class, "/*", requests);
    FilterHolder targetFilter = new FilterHolder(new TargetFilter(themeName, new BPermissions(true, operatorWrite)));
    ServletHolder fileServlet = new ServletHolder(FileServlet.class);
    fileServlet.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
    for (String path : new String[] { "/file/*", "/module/*" })
    {
      context.addFilter(targetFilter, path, requests);
      context.addServlet(fileServlet, path);
    }

    Server server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(context);
    server.start();
    return server;
  }

  /**
   * Puts the user's context on the request as niagara.context and, but for a POST, whose ord is
   * in its form, the target of /file/a/b (file:^a/b) or /module/m/x (module://m/x) as
   * niagara.target; a path that does not resolve gets 404.
   */
  private static final class TargetFilter
    implements Filter
  {
    private TargetFilter(String themeName, BPermissions permissions)
    {
      this.themeName = themeName;
      this.permissions = permissions;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
    {
      HttpServletRequest req = (HttpServletRequest)request;
      Context cx = new Context(req.getLocale().getLanguage(), permissions);
      req.setAttribute("niagara.context", cx);
      if (themeName != null)
      {
        req.getSession().setAttribute("themeName", themeName);
      }

      if (!"POST".equals(req.getMethod()))
      {
        String path = Objects.toString(req.getPathInfo(), "/");
        BOrd ord = BOrd.make("/file".equals(req.getServletPath()) ? "file:^" + path.substring(1) : "module:/" + path);
        try
        {
          req.setAttribute("niagara.target", ord.resolve(BLocalHost.INSTANCE, cx));
        }
        catch (RuntimeException e)
        {
          ((HttpServletResponse)response).sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
      }
      chain.doFilter(request, response);
    }

    public void init(FilterConfig config)
    {
    }

    public void destroy()
    {
    }

    private final String themeName;
    private final BPermissions permissions;
  }
}
