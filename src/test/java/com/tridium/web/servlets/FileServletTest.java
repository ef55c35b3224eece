/*
 * Runs FileServlet behind WebServer.start on a temporary tree with a station files folder and a
 * modules folder. Over real HTTP it checks GET, HEAD, POST uploads and PUT, along with caching
 * headers, conditional requests, gzip, ord rewriting in HTML, theme image overrides, and refusals
 * with 400, 401 and 403. The fixtures and the server are created once and shared, so a test that
 * writes (the upload and the PUT) works on files of its own. send and header are public for use by
 * other tests.
 */
package com.tridium.web.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tridium.jetty.WebServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileServletTest
{
  @TempDir
  static Path dir;
  static Server server;

  @BeforeAll
  static void start() throws Exception
  {
    write("files/a/b.txt", "hello");
    // The HTML holds a module ord and a file ord, which the servlet should rewrite to /module/...
    // and /file/... URIs.
    write("files/a/page.html", "<img src=\"module://m/x.png\"><a href='file:^a/b.txt'>b</a>");
    write("files/a/put.txt", "old");
    write("files/a/x.bog", "bog");
    // Named .gz so it is served as a gzipped file whose content type comes from s.js.
    write("files/a/s.js.gz", "gz");
    write("modules/m/rc/a.js", "var a;");
    write("modules/m/x.png", "PNG");
    write("modules/m/y.png", "PNG");
    // Only m/x.png has a dark-theme override; y.png is left without one to check the fallback.
    write("modules/themeDark/imageOverrides/m/x.png", "DARK");
    // MODIFIED ends in 000, a whole number of seconds, so the second-precision HTTP date matches
    // it exactly.
    Files.setLastModifiedTime(dir.resolve("files/a/b.txt"), FileTime.fromMillis(MODIFIED));
    // The theme name "Dark" is matched against the themeDark folder above. The user has operator
    // write.
    server = WebServer.start(dir.resolve("files"), dir.resolve("modules"), 0, "Dark", true);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
  }

  @Test
  void getSendsTheFileWithItsHeaders() throws Exception
  {
    HttpResponse<String> resp = send(server, "GET", "/file/a/b.txt", BodyPublishers.noBody());
    assertEquals(200, resp.statusCode());
    assertEquals("hello", resp.body());
    assertEquals(httpDate(MODIFIED), header(resp, "Last-Modified"));
    assertEquals("text/plain", header(resp, "Content-Type"));
    // Station files get the revalidate Cache-Control, while module files get
    // cacheControlHeaderValue.
    assertEquals(FileServlet.cacheControlHeaderRevalidate, header(resp, "Cache-Control"));
  }

  @Test
  void headSendsTheSameHeadersWithoutABody() throws Exception
  {
    HttpResponse<String> resp = send(server, "HEAD", "/file/a/b.txt", BodyPublishers.noBody());
    assertEquals(200, resp.statusCode());
    assertEquals(httpDate(MODIFIED), header(resp, "Last-Modified"));
    assertEquals("text/plain", header(resp, "Content-Type"));
    assertEquals(FileServlet.cacheControlHeaderRevalidate, header(resp, "Cache-Control"));
    // HEAD sends the same headers as GET, but the body arrives as an empty string.
    assertEquals("", resp.body());
  }

  @Test
  void getOfHtmlRewritesOrdHrefsUnlessSnoopIsFalse() throws Exception
  {
    assertEquals("<img src=\"/module/m/x.png\"><a href='/file/a/b.txt'>b</a>",
      send(server, "GET", "/file/a/page.html", BodyPublishers.noBody()).body());
    // The snoop=false query turns off the rewriting, so the file is sent exactly as stored.
    assertEquals("<img src=\"module://m/x.png\"><a href='file:^a/b.txt'>b</a>",
      send(server, "GET", "/file/a/page.html?snoop=false", BodyPublishers.noBody()).body());
  }

  @Test
  void postUploadsTheFile() throws Exception
  {
    // The form's ord names a file in the up folder, which does not exist beforehand. It gets
    // created, with the content part "uploaded" as the file's text.
    assertEquals(200, post(server, "file:^up/new.txt").statusCode());
    assertEquals("uploaded", Files.readString(dir.resolve("files/up/new.txt")));
  }

  @Test
  void putReplacesTheFileContents() throws Exception
  {
    assertEquals(200, send(server, "PUT", "/file/a/put.txt", BodyPublishers.ofString("new")).statusCode());
    assertEquals("new", Files.readString(dir.resolve("files/a/put.txt")));
  }

  @Test
  void ifModifiedSinceNotOlderThanTheFileGives304() throws Exception
  {
    // An If-Modified-Since equal to the file time gives 304. One second earlier (MODIFIED - 1000)
    // gives 200 with the file.
    assertEquals(304, send(server, "GET", "/file/a/b.txt", BodyPublishers.noBody(), "If-Modified-Since", httpDate(MODIFIED)).statusCode());
    assertEquals(200, send(server, "GET", "/file/a/b.txt", BodyPublishers.noBody(), "If-Modified-Since", httpDate(MODIFIED - 1000)).statusCode());
  }

  @Test
  void cacheControlIsLongTermForModulesAndNoCacheInWebDev() throws Exception
  {
    assertEquals(FileServlet.cacheControlHeaderValue, header(send(server, "GET", "/module/m/rc/a.js", BodyPublishers.noBody()), "Cache-Control"));
    // The webdev property switches module files to no-cache. It is cleared in finally so that the
    // other tests get the normal value.
    System.setProperty("niagara.webdev.fileServlet", "true");
    try
    {
      assertEquals(FileServlet.noCacheControlHeaderValue, header(send(server, "GET", "/module/m/rc/a.js", BodyPublishers.noBody()), "Cache-Control"));
    }
    finally
    {
      System.clearProperty("niagara.webdev.fileServlet");
    }
  }

  @Test
  void gzipEncodingOnlyWhenAccepted() throws Exception
  {
    HttpResponse<String> accepted = send(server, "GET", "/file/a/s.js.gz", BodyPublishers.noBody(), "Accept-Encoding", "gzip");
    // The header is present only when the client accepts gzip. The content type comes from the
    // name without .gz, so s.js gives application/javascript.
    assertEquals("gzip", header(accepted, "Content-Encoding"));
    assertEquals("application/javascript", header(accepted, "Content-Type"));
    assertFalse(send(server, "GET", "/file/a/s.js.gz", BodyPublishers.noBody()).headers().firstValue("Content-Encoding").isPresent());
  }

  @Test
  void foldersAndBogFilesAreForbidden() throws Exception
  {
    // A folder is refused with 403, and so is a .bog file, even for HEAD.
    assertEquals(403, send(server, "GET", "/file/a", BodyPublishers.noBody()).statusCode());
    assertEquals(403, send(server, "HEAD", "/file/a/x.bog", BodyPublishers.noBody()).statusCode());
  }

  @Test
  void postRefusesUsersWithoutWriteEmptyPathsAndDotDot() throws Exception
  {
    // An ord with an empty path gives 400, and a path containing .. gives 403.
    assertEquals(400, post(server, "file:^").statusCode());
    assertEquals(403, post(server, "file:^a/../x.txt").statusCode());
    // A second server, on another free port, whose user lacks operator write. Its POST is refused
    // with 401.
    Server readOnly = WebServer.start(dir.resolve("files"), dir.resolve("modules"), 0, null, false);
    try
    {
      assertEquals(401, post(readOnly, "file:^up/other.txt").statusCode());
    }
    finally
    {
      readOnly.stop();
    }
    assertFalse(Files.exists(dir.resolve("x.txt")) || Files.exists(dir.resolve("files/up/other.txt")));
  }

  @Test
  void putRefusesModuleFiles() throws Exception
  {
    // Module files are read-only, so a PUT gets 403 and the file keeps its old text.
    assertEquals(403, send(server, "PUT", "/module/m/rc/a.js", BodyPublishers.ofString("new")).statusCode());
    assertEquals("var a;", Files.readString(dir.resolve("modules/m/rc/a.js")));
  }

  @Test
  void themeOverridesAModuleImageWhereItHasOne() throws Exception
  {
    // x.png is answered from the theme override, while y.png, which has none, comes from the
    // module itself.
    assertEquals("DARK", send(server, "GET", "/module/m/x.png", BodyPublishers.noBody()).body());
    assertEquals("PNG", send(server, "GET", "/module/m/y.png", BodyPublishers.noBody()).body());
  }

  private static HttpResponse<String> post(Server to, String ord) throws Exception
  {
    // A hand-built multipart body with boundary b. It has an ord field and a file part named
    // content whose text is "uploaded".
    String body = "--b\r\nContent-Disposition: form-data; name=\"ord\"\r\n\r\n" + ord +
      "\r\n--b\r\nContent-Disposition: form-data; name=\"content\"; filename=\"f\"\r\n\r\nuploaded\r\n--b--\r\n";
    return send(to, "POST", "/file/", BodyPublishers.ofString(body), "Content-Type", "multipart/form-data; boundary=b");
  }

  /**
   * The path is resolved against the server's URI, and headers are given as name, value pairs. An
   * odd number of header strings throws ArrayIndexOutOfBoundsException. Each call uses a new
   * HttpClient.
   */
  public static HttpResponse<String> send(Server to, String method, String path, BodyPublisher body, String... headers) throws Exception
  {
    HttpRequest.Builder req = HttpRequest.newBuilder(to.getURI().resolve(path)).method(method, body);
    for (int i = 0; i < headers.length; i += 2)
    {
      req.header(headers[i], headers[i + 1]);
    }
    return HttpClient.newHttpClient().send(req.build(), BodyHandlers.ofString());
  }

  public static String header(HttpResponse<?> resp, String name)
  {
    // Gives the first value of the header, or null when the response lacks it.
    return resp.headers().firstValue(name).orElse(null);
  }

  private static String httpDate(long millis)
  {
    // Formats the time in RFC 1123 form at UTC, the form used in HTTP date headers.
    return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
  }

  private static void write(String path, String text) throws Exception
  {
    Files.createDirectories(dir.resolve(path).getParent());
    Files.writeString(dir.resolve(path), text);
  }

  private static final long MODIFIED = 1_700_000_000_000L;
}
