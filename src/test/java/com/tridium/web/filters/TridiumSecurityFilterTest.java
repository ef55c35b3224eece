package com.tridium.web.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.tridium.jetty.WebServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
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
      assertEquals("sameorigin", resp.headers().firstValue("x-frame-options").orElse(null));
      assertEquals("1; mode=block", resp.headers().firstValue("x-xss-protection").orElse(null));
      assertEquals("nosniff", resp.headers().firstValue("x-content-type-options").orElse(null));
      assertNull(resp.headers().firstValue("Strict-Transport-Security").orElse(null));
    }
  }

  @Test
  void xFrameOptionsFollowsTheWebService() throws Exception
  {
    try
    {
      System.setProperty("niagara.web.xFrameOptions", "deny");
      assertEquals("deny", get("/file/a.txt").headers().firstValue("x-frame-options").orElse(null));
      System.setProperty("niagara.web.xFrameOptions", "any");
      assertNull(get("/file/a.txt").headers().firstValue("x-frame-options").orElse(null));
    }
    finally
    {
      System.clearProperty("niagara.web.xFrameOptions");
    }
  }

  @Test
  void secureRequestGetsHstsAndTheChainGetsTheWrappedResponse() throws Exception
  {
    TridiumSecurityFilter filter = new TridiumSecurityFilter();
    filter.init(null);
    HttpServletRequest req = mock(HttpServletRequest.class);
    HttpServletResponse resp = mock(HttpServletResponse.class);
    FilterChain chain = mock(FilterChain.class);
    when(req.isSecure()).thenReturn(true);

    filter.doFilter(req, resp, chain);

    verify(resp).addHeader("Strict-Transport-Security", "max-age=15552000");
    verify(chain).doFilter(same(req), any(TridiumSecurityServletResponse.class));
  }

  private static HttpResponse<String> get(String path) throws Exception
  {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve(path)).build(), BodyHandlers.ofString());
  }
}
