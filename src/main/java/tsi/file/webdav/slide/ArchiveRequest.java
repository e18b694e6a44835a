package tsi.file.webdav.slide;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request as the ArchiveServlet hands it to the SlideServlet: the wrapped request, but for the
 * repository path of an archived version.
 */
final class ArchiveRequest extends HttpServletRequestWrapper {

  private static final String SERVLET_PATH = "/db";

  /** The path below "/db", e.g. "/history/12/1.3". */
  private final String path;

  ArchiveRequest(HttpServletRequest request, String path) {
    super(request);
    this.path = path;
  }

  @Override
  public String getServletPath() {
    return SERVLET_PATH;
  }

  @Override
  public String getPathInfo() {
    return path;
  }

  @Override
  public String getRequestURI() {
    return getContextPath() + SERVLET_PATH + path;
  }

  @Override
  public StringBuffer getRequestURL() {
    StringBuffer url = new StringBuffer();
    url.append(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort());
    url.append(getRequestURI());
    return url;
  }
}
