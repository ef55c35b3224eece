package com.tridium.web.servlets;

import com.tridium.file.types.gzip.BIGzipFile;
import com.tridium.session.NiagaraSession;
import com.tridium.util.StreamUtil;
import com.tridium.web.WebSnoopHtmlWriter;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.types.text.BITextFile;
import javax.baja.file.zip.BZipSpace;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BIService;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.BIDynamicFile;
import javax.baja.web.BWebService;
import javax.baja.web.WebDev;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * This class is used as a servlet - responsible for GET, HEAD, POST and PUT requests
 * and writing out the static files.
 *
 *
 */
public final class FileServlet
  extends HttpServlet
{

////////////////////////////////////////////////////////////////
// Servlet Init & Destroy
////////////////////////////////////////////////////////////////

  @Override
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);

    try
    {
      Optional<BIService> service = Sys.findService(BWebService.TYPE);
      if (service.isPresent() && ((BWebService)service.get()).getCacheConfig().getEnabled())
      {
        String fileExtensions = ((BWebService)service.get()).getCacheConfig().getCachedFileExtensions();

        // "*" caches every file and "" caches none. Otherwise a comma list becomes an anchored
        // alternation, e.g. "js,css" gives \.(js|css)$, matched without regard to case.
        switch (fileExtensions)
        {
          case "*":
            cacheAllFiles = true;
            break;
          case "":
            cachePattern = null;
            cacheAllFiles = false;
            break;
          default:
            fileExtensions = fileExtensions.replace(",", "|").toLowerCase(Locale.ENGLISH);
            cachePattern = Pattern.compile("\\.(" + fileExtensions + ")$", Pattern.CASE_INSENSITIVE);
            cacheAllFiles = false;
            break;
        }
      }
      else
      {
        // The service is missing or caching is turned off, so only file-space rules can grant
        // long-term caching.
        cachePattern = null;
        cacheAllFiles = false;
      }
    }
    catch (Exception e)
    {
      // The error is logged and init still succeeds. The static cache fields keep their prior
      // values, which start as false and null.
      LOGGER.log(Level.SEVERE, "Cannot initialize FileServlet", e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
// GET
///////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Handle a GET request.
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    OrdTarget target = getReadableTarget(req, resp);
    if (target == null)
    {
      return;
    }
    BIFile file = (BIFile)target.get();
    // A 304 stops here, before the content type, cache and encoding headers are set.
    if (!applyLastModified(req, resp, file))
    {
      return;
    }

    String mimeType = getMimeType(file);
    applyContentType(resp, mimeType);
    applyCacheControl(resp, target, file);
    applyContentEncoding(req, resp, file);
    // The session timeout is paused while the body is sent, so a long transfer does not expire the
    // session. It is resumed even if sending fails.
    withSessionTimeoutPaused(req.getSession(), () -> sendFileContentToClient(req, resp, target, file, mimeType));
  }

  /**
   * Handle a HEAD request.
   */
  protected void doHead(HttpServletRequest req, HttpServletResponse resp)
      throws IOException
  {
    OrdTarget target = getReadableTarget(req, resp);
    if (target == null)
    {
      return;
    }
    BIFile file = (BIFile)target.get();
    if (!applyLastModified(req, resp, file))
    {
      return;
    }

    // HEAD sends the same headers as GET but writes no body and never pauses the session.
    applyContentType(resp, getMimeType(file));
    applyCacheControl(resp, target, file);
    applyContentEncoding(req, resp, file);
  }


///////////////////////////////////////////////////////////////////////////////////////////////////////////
// POST
///////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Handle a POST request.
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    Context cx = (Context)req.getAttribute("niagara.context");

    // This check covers the whole file system and runs before the request parts are read. The
    // client gets 401 and the IOException is then thrown.
    if (!hasOperatorWriteOnFileSpace(cx))
    {
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      throw new IOException("Doesn't have operator write permissions");
    }

    Part contentPart = req.getPart("content");
    String ord = readFileOrd(req);

    // "file:^" is a file ord with an empty path.
    if ("file:^".equals(ord))
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      throw new IOException("Path length is 0");
    }

    // Rejects ords containing "|" or "..", anywhere in the string.
    if (isForbiddenFileOrd(ord))
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    try (InputStream content = contentPart.getInputStream())
    {
      // The caller's context is passed through, so fileWriter still checks that user's write
      // access inside the privileged block.
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        writeFile(BOrd.make(ord), content, resp, cx);
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      WebUtil.handleServletPrivilegedException(e);
    }
  }

///////////////////////////////////////////////////////////////////////////////////////////////////////////
// PUT
///////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Handle a PUT request.
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // canWrite limits PUT to writable, non-read-only text files that are not dynamic, not
    // directories and not .bog.
    OrdTarget target = getWritableTarget(req, resp);
    if (target == null)
    {
      return;
    }
    BIFile file = (BIFile)target.get();

    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
        // The request body fully replaces the file's contents.
        overwriteFileContents(req, resp, file);
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      WebUtil.handleServletPrivilegedException(e);
    }
  }

///////////////////////////////////////////////////////////////////////////////////////////////////////////
// Utils
///////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Get the target ord from the request, validating the target and returning it if it can be read.
   * @param req The request.
   * @param resp The response.
   * @return The OrdTarget to read from. If the target cannot be read, an error is sent and `null` is returned.
   */
  private OrdTarget getReadableTarget(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    OrdTarget target = this.getTarget(req, resp);
    if (target == null)
    {
      return null;
    }

    if (!FileServlet.canRead(target))
    {
      this.log("Cannot read file");
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return null;
    }

    return target;
  }

  /**
   * Get the target ord from the request, validating the target and returning it if it can be written to.
   * @param req The request.
   * @param resp The response.
   * @return The OrdTarget to write to. If the target cannot be written to, an error is sent and `null` is returned.
   */
  private OrdTarget getWritableTarget(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    OrdTarget target = this.getTarget(req, resp);
    if (target == null)
    {
      return null;
    }

    if (!FileServlet.canWrite(target))
    {
      this.log("Cannot write to file");
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return null;
    }

    return target;
  }

  /**
   * Get the target ord out of the request, validating that it exists. An error is set on the response when
   * it does not exist, and `null` is returned.
   *
   * @param req The request.
   * @param resp The response.
   * @return The target. `null` is returned when the target doesn't exist.
   */
  private OrdTarget getTarget(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    // This attribute must already be on the request. Without it the client gets 500.
    OrdTarget target = (OrdTarget)req.getAttribute("niagara.target");
    if (target == null)
    {
      this.log("Target unavailable");
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return null;
    }

    return target;
  }

  private static boolean hasOperatorWriteOnFileSpace(Context cx)
  {
    return BFileSystem.INSTANCE.getPermissions(cx).hasOperatorWrite();
  }

  /**
   * Set `Content-Encoding: gzip` header when the file is gzipped and
   * the client declares `gzip` in `Accept-Encoding`. The browser
   * uses this header to gunzip file contents.
   */
  private static void applyContentEncoding(HttpServletRequest req, HttpServletResponse resp, BIFile file)
  {
    if (isGzipFile(file))
    {
      String accept = req.getHeader(acceptEncodingHeaderName);
      if (accept != null && accept.contains("gzip"))
      {
        resp.setHeader(contentEncodingHeaderName, "gzip");
      }
    }
  }

  private static boolean applyLastModified(HttpServletRequest req, HttpServletResponse resp, BIFile file)
  {
    Long lastModified = getLastModifiedTimestamp(req, file);
    // null means the client's copy is current. The status is set to 304 and the caller must stop.
    if (lastModified == null)
    {
      resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return false;
    }

    resp.setDateHeader("Last-Modified", lastModified);
    return true;
  }

  /**
   * Get the last modified timestamp from the file, and return it only if the `If-Modified-Since` request header
   * isn't on or after the last modified timestamp.
   * @param req The GET (or HEAD) request.
   * @param file The file that was requested.
   * @return The `Last-Modified` timestamp (unix time in ms), or `null` if the browser should use the cached version
   */
  private static Long getLastModifiedTimestamp(HttpServletRequest req, BIFile file)
  {
    long lastModified = AccessController.doPrivileged((PrivilegedAction<Long>)() -> file.getLastModified().getMillis());
    // HTTP dates carry whole seconds only, e.g. 1700000000123 ms becomes 1700000000000.
    lastModified = lastModified / 1000 * 1000; // Truncate to whole seconds

    // A timestamp of 0 or below skips the comparison, so the file is always sent.
    if (lastModified > 0)
    {
      // getDateHeader returns -1 when the header is absent, which fails the check below.
      long ifModified = req.getDateHeader("If-Modified-Since");
      if (ifModified > 0)
      {
        // Equal seconds count as not modified.
        if (lastModified / 1000 <= ifModified / 1000)
        {
          return null;
        }
      }
    }

    return lastModified;
  }

  private static void applyContentType(HttpServletResponse resp, String mimeType)
  {
    resp.setContentType(mimeType);
  }

  private static void applyCacheControl(HttpServletResponse resp, OrdTarget target, BIFile file)
  {
    resp.setHeader(cacheControlHeaderName, getCacheControlHeader(target, file));
  }

  private static String getCacheControlHeader(OrdTarget target, BIFile file)
  {
    // Order matters: disabled caching overrides both long-term rules.
    if (isCachingDisabled(file))
    {
      return noCacheControlHeaderValue;
    }
    else if (isLongTermCacheable(file) || isLongTermCacheable(target.getOrd()))
    {
      // max-age=2592000 is 30 days.
      return cacheControlHeaderValue;
    }
    else
    {
      return cacheControlHeaderRevalidate;
    }
  }

  private static boolean isCachingDisabled(BIFile file)
  {
    // Caching is off when WebDev is enabled for this servlet, when niagara.web.addExpires is not
    // "true", or for any dynamic file.
    return webDev.isEnabled() || !addExpires || isDynamicFile(file);
  }

  private static boolean isDynamicFile(BIFile file)
  {
    return file instanceof BIDynamicFile;
  }

  private static boolean isGzipFile(BIFile file)
  {
    return file instanceof BIGzipFile;
  }

  private static String getMimeType(BIFile file)
  {
    // A gzip file reports the type of its content, so the browser can treat the unzipped body
    // correctly with Content-Encoding.
    if (isGzipFile(file))
    {
      return ((BIGzipFile)file).getGzippedMimeType();
    }
    if (isDynamicFile(file))
    {
      return ((BIDynamicFile)file).getDynamicMimeType();
    }

    // Falls back to UTF-8 plain text when the file reports no MIME type.
    return Objects.toString(file.getMimeType(), "text/plain; charset=UTF-8");
  }

  /**
   * Long-term caching in the browser is allowed when the file has no file space, or comes from
   * a zip space or a module.
   * @param file the file that gets returned from the server.
   * @return true when the `file` can be cached long term; otherwise, false.
   */
  private static boolean isLongTermCacheable(BIFile file)
  {
    BFileSpace space = file.getFileSpace();
    return space == null || space instanceof BZipSpace || space instanceof BModule;
  }

  /**
   * Long-term caching is allowed for the request ord when all files are cached, or when the ord
   * matches `cachePattern`.
   * @param ord The request ord. This is potentially checked against `cachePattern`
   * @return whether long-term caching should occur.
   */
  private static boolean isLongTermCacheable(BOrd ord)
  {
    // Matched against the full ord string, so the pattern's $ anchors it to the end of the path.
    return cacheAllFiles || (cachePattern != null && cachePattern.matcher(ord.toString()).find());
  }

  private static boolean isSnoopingEnabled(HttpServletRequest req, String mimeType)
  {
    if (useSnoop && isSnoopableMimeType(mimeType))
    {
      // A request attribute takes precedence over the query parameter.
      String snoop = (String)req.getAttribute("snoop");
      if (snoop == null)
      {
        snoop = req.getParameter("snoop");
      }

      // No value, or exactly "true", enables snooping. Any other value, such as "false", disables
      // it.
      return snoop == null || "true".equals(snoop);
    }
    return false;
  }

  private static boolean isSnoopableMimeType(String mimeType)
  {
    return "text/html".equals(mimeType) || "text/css".equals(mimeType);
  }

  private void sendFileContentToClient(HttpServletRequest req, HttpServletResponse resp, OrdTarget target, BIFile file, String mimeType)
  {
    // Dynamic files are checked first, so they are never snooped even when their type is HTML or
    // CSS.
    if (isDynamicFile(file))
    {
      sendDynamicFile(resp, target, (BIDynamicFile)file);
    }
    else if (isSnoopingEnabled(req, mimeType))
    {
      sendSnoopedFile(req, resp, target, file);
    }
    else
    {
      sendStaticFile(req, resp, target, file);
    }
  }

  private void sendDynamicFile(HttpServletResponse resp, OrdTarget target, BIDynamicFile file)
  {
    try
    {
      file.write(null, target, resp.getWriter());
      resp.setStatus(HttpServletResponse.SC_OK);
    }
    catch (Exception e)
    {
      this.handleResponseError("Dynamic Web File Writing", e, resp);
    }
  }

  private void sendSnoopedFile(HttpServletRequest req, HttpServletResponse resp, OrdTarget target, BIFile file)
  {
    // Set before getWriter so the snooped text is encoded as UTF-8.
    resp.setCharacterEncoding("UTF-8");

    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      try (InputStream in = file.getInputStream();
           Writer out = resp.getWriter())
      {
        WebSnoopHtmlWriter.pipe(target, req, in, out);
        resp.setStatus(HttpServletResponse.SC_OK);
      }
      catch (Exception e)
      {
        this.handleResponseError("Snoop Web File Writing", e, resp);
      }
      return null;
    });
  }

  private void sendStaticFile(HttpServletRequest req, HttpServletResponse resp, OrdTarget target, BIFile file)
  {
    // Resolved before the stream is opened. Without a matching override, the original file is
    // sent.
    BIFile themedFile = handleThemeIcon(file, target, req);

    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      try (InputStream in = themedFile.getInputStream();
           OutputStream out = resp.getOutputStream())
      {
        FileUtil.pipe(in, out);
        resp.setStatus(HttpServletResponse.SC_OK);
      }
      catch (Exception e)
      {
        this.handleResponseError("Web File Writing", e, resp);
      }
      return null;
    });
  }

  ///////////////////////////////////////////////////////////////////////////
// Getting the ORD Parameter
///////////////////////////////////////////////////////////////////////////

  private static String readFileOrd(HttpServletRequest req)
    throws IOException, ServletException
  {
    return readFully(req.getPart("ord"));
  }

  private static String readFully(Part part)
    throws IOException
  {
    try (InputStream in = part.getInputStream())
    {
      return StreamUtil.readFully(in);
    }
  }

  private static boolean isForbiddenFileOrd(String fileOrd)
  {
    return forbiddenFilePattern.matcher(fileOrd).find();
  }

  /*#####################################################
  # Saves the file in the specified location
  #####################################################*/
  private void writeFile(BOrd fileOrd, InputStream content, HttpServletResponse resp, Context cx)
    throws IOException
  {
    if (fileWriter.isWritable(fileOrd, cx))
    {
      fileWriter.replaceFile(fileOrd, content, cx);
    }
    else
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      throw new IOException();
    }
  }

  private void overwriteFileContents(HttpServletRequest req, HttpServletResponse resp, BIFile file)
  {
    try (InputStream in = req.getInputStream();
         OutputStream out = file.getOutputStream())
    {
      FileUtil.pipe(in, out);
    }
    catch (Exception e)
    {
      this.handleResponseError("Web File Writing", e, resp);
    }
  }

////////////////////////////////////////////////////////////////
// Blocking Methods
////////////////////////////////////////////////////////////////

  private static void withSessionTimeoutPaused(HttpSession session, Runnable r)
  {
    Object pauseToken = null;
    try
    {
      if (session instanceof NiagaraSession)
      {
        // The token from pause must be handed back to resume. The token is null if pausing itself
        // throws.
        pauseToken = ((NiagaraSession)session).pauseSessionTimeout();
      }
      r.run();
    }
    finally
    {
      if (session instanceof NiagaraSession)
      {
        ((NiagaraSession)session).resumeSessionTimeout(pauseToken);
      }
    }
  }

///////////////////////////////////////////////////////////////////////////
// Errors
///////////////////////////////////////////////////////////////////////////

  private void handleResponseError(String msg, Exception e, HttpServletResponse resp)
  {
    this.log(msg, e);
    try
    {
      // The IOException is ignored because the original failure has already been logged.
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    catch (IOException ioe)
    {
      // squelch
    }
  }

  public static boolean canRead(OrdTarget target)
  {
    BObject obj = target.get();
    if (!(obj instanceof BIFile))
    {
      return false;
    }

    BIFile file = (BIFile)obj;

    // Lower-cased so that names like ".BOG" are also refused.
    String fileName = file.getFileName().toLowerCase(Locale.ENGLISH);

    // only serve readable files that are not directories or .bog files
    return target.canRead() && !file.isDirectory() && !(fileName.endsWith(".bog") || fileName.endsWith(".bog.gz"));
  }

  public static boolean canWrite(OrdTarget target)
  {
    BObject obj = target.get();
    if (!(obj instanceof BIFile))
    {
      return false;
    }

    BIFile file = (BIFile)obj;

    String fileName = file.getFileName().toLowerCase(Locale.ENGLISH);

    // Same name rule as canRead. Writes are also limited to text files that are not dynamic and
    // not read-only.
    return target.canWrite() && !file.isDirectory() && !file.isReadonly() && file instanceof BITextFile && !(file instanceof BIDynamicFile) && !(fileName.endsWith(".bog") || fileName.endsWith(".bog.gz"));
  }

  /**
   * Replace a module image with the matching image override of the session's theme, if there is one.
   */
  private static BIFile handleThemeIcon(BIFile file, OrdTarget target, HttpServletRequest req)
  {
    BFileSpace space = file.getFileSpace();
    if (BModule.isModuleFileSpace(space))
    {
      String ordStr = target.getOrd().toString();
      // Only module image files ending in png, svg, gif, jpg or jpeg are considered for theme
      // overrides.
      if (themeImagePattern.matcher(ordStr).find())
      {
        HttpSession session = req.getSession(false);
        if (session != null)
        {
          Object themeName = session.getAttribute("themeName");
          if (themeName != null)
          {
            try
            {
              BOrd newOrd = BOrd.make("module://theme" + themeName.toString() + "/imageOverrides/" + ordStr.substring(9));
              // If the override cannot be resolved, the exception is ignored and the module file
              // is served.
              file = (BIFile)newOrd.get(BLocalHost.INSTANCE, target);
            }
            catch (Exception e)
            {
            }
          }
        }
      }
    }
    return file;
  }

  ////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final BajaFileUtil.BajaFileWriter fileWriter = BajaFileUtil.getDefaultFileWriter();
  /**
   * These are static, so they are shared by every FileServlet instance, and the last init wins.
   */
  private static boolean cacheAllFiles;
  private static Pattern cachePattern;
  private static final long serialVersionUID = -4459489116832998978L;

  private static final Pattern themeImagePattern = Pattern.compile("\\.(png|svg|gif|jpg|jpeg)$", Pattern.CASE_INSENSITIVE);
  /**
   * Matches a "|" or two consecutive dots.
   */
  private static final Pattern forbiddenFilePattern = Pattern.compile("[|]|([.][.])");

  /**
   * Defaults to true. Only the exact value "true" enables it.
   */
  private static final boolean addExpires =
    AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> "true".equals(System.getProperty("niagara.web.addExpires", "true")));

  private static final boolean useSnoop =
    AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> "true".equals(System.getProperty("niagara.web.snoop", "true")));

  public static final WebDev webDev = WebDev.get("fileServlet");

  public static final String cacheControlHeaderName = "Cache-Control";
  public static final String cacheControlHeaderValue = "private, must-revalidate, max-age=2592000";

  /**
   * This value is used instead of `cacheControlHeaderValue` when the file may not be cached long term.
   */
  public static final String cacheControlHeaderRevalidate = "private, must-revalidate, max-age=0";
  /**
   * Used when caching is disabled, so the browser keeps no copy at all.
   */
  public static final String noCacheControlHeaderValue = "no-cache, no-store";

  public static final String acceptEncodingHeaderName = "Accept-Encoding";
  public static final String contentEncodingHeaderName = "Content-Encoding";

  private static final Logger LOGGER = Logger.getLogger("web");
}
