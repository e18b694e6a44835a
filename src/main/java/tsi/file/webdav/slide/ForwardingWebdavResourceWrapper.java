/*
 * Forwards each WebdavResourceWrapper call unchanged to the wrapper that delegate() returns,
 * passing the same arguments and returning its result, with declared checked exceptions passing
 * through. Because delegate() is asked again on every call, a subclass can pick or load its target
 * lazily; DeferredWebdavResourceWrapper does so through a memoized supplier and overrides getURI
 * so the URI is known without a load.
 */
package tsi.file.webdav.slide;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

/**
 * Passes every call to the wrapper returned by delegate(); subclasses supply that wrapper and may
 * override single calls.
 */
abstract class ForwardingWebdavResourceWrapper implements WebdavResourceWrapper {

  /**
   * Called on every forwarded method, so an implementation should return the same wrapper cheaply
   * on repeated calls.
   */
  protected abstract WebdavResourceWrapper delegate();

  //
  // Simple Forwarding
  //

  @Override
  public URI getURI() {
    // The deferred subclass overrides this, so reading its URI never forces the real resource to
    // load.
    return delegate().getURI();
  }

  @Override
  public boolean isValid() {
    // For the deferred subclass this first call triggers the load, and a failed construction then
    // reports false here.
    return delegate().isValid();
  }

  @Override
  public boolean isDirectory() {
    return delegate().isDirectory();
  }

  @Override
  public WebdavResource get() {
    // Can be null when the delegate is a failed-request wrapper, so validity should be checked
    // before use.
    return delegate().get();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return delegate().getInputStream();
  }

  @Override
  public Exception getError() {
    return delegate().getError();
  }

  @Override
  public String getProperty(String name, boolean throwException) {
    return delegate().getProperty(name, throwException);
  }

  @Override
  public boolean hasProperty(String propertyName, boolean throwException) {
    return delegate().hasProperty(propertyName, throwException);
  }

  @Override
  public LockDiscoveryProperty getLockDiscoveryProperty() {
    return delegate().getLockDiscoveryProperty();
  }

  @Override
  public boolean isLocked() {
    return delegate().isLocked();
  }

  @Override
  public List<SlideLock> getLocks() {
    return delegate().getLocks();
  }

  @Override
  public SlideLock getFirstLock() {
    return delegate().getFirstLock();
  }

  @Override
  public int getVersion() {
    return delegate().getVersion();
  }

  @Override
  public String getComment(boolean throwException) {
    return delegate().getComment(throwException);
  }

  @Override
  public String getPath() {
    return delegate().getPath();
  }

  @Override
  public String getFilename() {
    return delegate().getFilename();
  }

  @Override
  public String getExtension() {
    return delegate().getExtension();
  }

  @Override
  public String getParentDirectoryPath() {
    return delegate().getParentDirectoryPath();
  }

  @Override
  public String getContentType() {
    return delegate().getContentType();
  }

  @Override
  public long getLastModified() {
    return delegate().getLastModified();
  }

  @Override
  public long getContentLength() {
    return delegate().getContentLength();
  }

  @Override
  public Children getChildren(AbstractSlideClientFile parent, int start, int count, String sortOrder,
      String directorySortOption, String nameFilter) throws IOException, WebdavException {
    // Paging, sort, directory-sort and name-filter arguments pass through untouched; the delegate
    // alone chooses between a cached listing and a server query.
    return delegate().getChildren(parent, start, count, sortOrder, directorySortOption, nameFilter);
  }

  @Override
  public void setHistoricVersionNumber(int version) {
    // Nothing is stored here; the version change lives in the delegate's state.
    delegate().setHistoricVersionNumber(version);
  }

}
