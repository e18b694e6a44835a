/*
 * Stands in for a resource whose load request threw, and keeps the URI and the exception. It
 * reports itself invalid and not a directory, has no underlying resource or lock data, and gives
 * null or -1 for content type, modification time and length. Reading content or listing children
 * throws an IOException that wraps the stored exception, so the original cause reaches the caller.
 */
package tsi.file.webdav.slide;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

final class FailedRequestWebdavResourceWrapper extends AbstractWebdavResourceWrapper {
  private final URI httpUrl;
  private final Exception e;

  FailedRequestWebdavResourceWrapper(URI httpUrl, Exception e) {
    this.httpUrl = httpUrl;
    this.e = e;
  }

  @Override
  public final URI getURI() {
    return httpUrl;
  }

  @Override
  public final boolean isValid() {
    return false;
  }

  @Override
  public final boolean isDirectory() {
    return false;
  }

  @Override
  public final WebdavResource get() {
    return null;
  }

  @Override
  public final InputStream getInputStream() throws IOException {
    throw new IOException(e);
  }

  @Override
  public final Exception getError() {
    return e;
  }

  @Override
  public LockDiscoveryProperty getLockDiscoveryProperty() {
    return null;
  }

  @Override
  public final Children getChildren(AbstractSlideClientFile parent, int start, int count, String sortOrder,
      String directorySortOption, String nameFilter) throws IOException {
    throw new IOException(e);
  }

  @Override
  protected final String getContentTypeFromData() {
    return null;
  }


  @Override
  protected final long getLastModifiedFromData() {
    // -1 marks the value as unknown, matching the content length.
    return -1;
  }


  @Override
  protected final long getContentLengthFromData() {
    return -1;
  }
}
