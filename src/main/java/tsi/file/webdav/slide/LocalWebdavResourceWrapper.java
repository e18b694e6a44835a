/*
 * Answers metadata questions about a resource from cached data: the directory flag, properties,
 * lock information, version, content type, modification time and length. The raw resource, content
 * reads and child listings go through the deferred wrapper and so may trigger its single server
 * request, while getURI and the metadata calls do not. The wrapper always reports itself valid
 * with no error.
 */
package tsi.file.webdav.slide;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

final class LocalWebdavResourceWrapper extends AbstractWebdavResourceWrapper {
  private final DeferredWebdavResourceWrapper realWrapper;
  private final CachedWebdavResourceData data;

  LocalWebdavResourceWrapper(DeferredWebdavResourceWrapper realWrapper, CachedWebdavResourceData data) {
    this.realWrapper = realWrapper;
    this.data = data;
  }

  @Override
  public final URI getURI() {
    return realWrapper.getURI();
  }

  @Override
  public final boolean isValid() {
    return true;
  }

  @Override
  public final boolean isDirectory() {
    return data.isDirectory();
  }

  @Override
  public final WebdavResource get() {
    return realWrapper.get();
  }

  @Override
  public final InputStream getInputStream() throws IOException {
    return realWrapper.getInputStream();
  }

  @Override
  public final Exception getError() {
    return null;
  }

  @Override
  public final String getProperty(String name, boolean throwException) {
    // The throwException argument is not consulted; the answer comes from the cached data alone.
    return data.getProperty(name);
  }

  @Override
  public final LockDiscoveryProperty getLockDiscoveryProperty() {
    return data.getLockDiscoveryProperty();
  }

  @Override
  public final boolean isLocked() {
    // Only an active lock of type 0 makes the resource locked; with no lock data, no active locks
    // or only other lock types the result is false.
    LockDiscoveryProperty lockDiscovery = getLockDiscoveryProperty();
    if (lockDiscovery == null) {
      return false;
    }
    List<Lock> activeLocks = lockDiscovery.getActiveLocks();
    if (activeLocks == null) {
      return false;
    }
    for (Lock activeLock : activeLocks) {
      if (activeLock.getLockType() == 0) { // write
        return true;
      }
    }
    return false;
  }

  @Override
  public final int getVersion() {
    return data.getVersion();
  }

  @Override
  public final Children getChildren(AbstractSlideClientFile parent, int start, int count, String sortOrder,
      String directorySortOption, String nameFilter) throws IOException, WebdavException {
    // Listings are never served from the cached data; they always go to the deferred wrapper,
    // which may load the real resource.
    return realWrapper.getChildren(parent, start, count, sortOrder, directorySortOption, nameFilter);
  }

  @Override
  protected final String getContentTypeFromData() {
    return data.getContentType();
  }


  @Override
  protected final long getLastModifiedFromData() {
    return data.getLastModified();
  }


  @Override
  protected final long getContentLengthFromData() {
    return data.getContentLength();
  }

}
