/*
 * Starts a Jetty server through WebServer.start on a temporary folder holding a single file, and
 * checks the security headers on real HTTP responses. It also drives TridiumSecurityFilter
 * directly with Mockito mocks to check HSTS and the wrapped response. The server is shared by all
 * tests and is stopped once at the end.
 */
package com.tridium.web.filters;

import static com.tridium.web.servlets.FileServletTest.header;
import static com.tridium.web.servlets.FileServletTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.tridium.jetty.WebServer;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TridiumSecurityFilterTest
{
  @TempDir
  static Path dir;
  static Server server;

  @BeforeAll
  static void start() throws Exception
  {
    Files.writeString(dir.resolve("a.txt"), "a");
    // The same folder serves as both files and modules. Port 0 takes a free port, there is no
    // theme, and the user has operator write.
    server = WebServer.start(dir, dir, 0, null, true);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  @Test
  void everyResponseCarriesTheSecurityHeaders() throws Exception
  {
    for (String path : new String[] { "/file/a.txt", "/file/missing.txt" })
    {
      HttpResponse<String> resp = get(path);
      assertEquals("sameorigin", header(resp, "x-frame-options"));
      assertEquals("1; mode=block", header(resp, "x-xss-protection"));
      assertEquals("nosniff", header(resp, "x-content-type-options"));
      // The client uses plain HTTP, so the request is not secure and no HSTS header is sent.
      assertNull(header(resp, "Strict-Transport-Security"));
    }
  }

  @Test
  void xFrameOptionsFollowsTheWebService() throws Exception
  {
    try
    {
      // Changing the property between requests changes the header without a restart. The value
      // "any" removes the header altogether.
      System.setProperty("niagara.web.xFrameOptions", "deny");
      assertEquals("deny", header(get("/file/a.txt"), "x-frame-options"));
      System.setProperty("niagara.web.xFrameOptions", "any");
      assertNull(header(get("/file/a.txt"), "x-frame-options"));
    }
    finally
    {
      // Cleared in finally so that the remaining tests get the default sameorigin.
      System.clearProperty("niagara.web.xFrameOptions");
    }
  }

  @Test
  void secureRequestGetsHstsAndTheChainGetsTheWrappedResponse() throws Exception
  {
    TridiumSecurityFilter filter = new TridiumSecurityFilter();
    // The filter is initialised with no FilterConfig.
    filter.init(null);
    HttpServletRequest req = mock(HttpServletRequest.class);
    HttpServletResponse resp = mock(HttpServletResponse.class);
    FilterChain chain = mock(FilterChain.class);
    // A secure request is what triggers HSTS. The max-age of 15552000 seconds is 180 days
    // (15552000 / 86400).
    when(req.isSecure()).thenReturn(true);

    filter.doFilter(req, resp, chain);

    verify(resp).addHeader("Strict-Transport-Security", "max-age=15552000");
    // The chain must receive the very same request, but the response wrapped in a
    // TridiumSecurityServletResponse.
    verify(chain).doFilter(same(req), any(TridiumSecurityServletResponse.class));
  }

  private static HttpResponse<String> get(String path) throws Exception
  {
    return send(server, "GET", path, BodyPublishers.noBody());
  }
}
