package tsi.file.webdav.slide;

import java.io.IOException;

import org.apache.webdav.lib.WebdavResource;

/**
 * A resource the server answered for but which does not exist; it is invalid and reports the
 * stored exception instead of content or children.
 */
final class NonExistentWebdavResourceWrapper extends AbstractSuccessfulRequestWebdavResourceWrapper {

  private final Exception e;

  NonExistentWebdavResourceWrapper(WebdavResource webdavResource, Exception e) {
    super(webdavResource);
    this.e = e;
  }

  @Override
  public final String toString() {
    return getClass().getName() + ":" + getURI().toString();
  }

  @Override
  public final boolean isValid() {
    return false;
  }

  @Override
  public final Exception getError() {
    return e;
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
    // -1 marks an unknown modification time and length.
    return -1;
  }

  @Override
  protected final long getContentLengthFromData() {
    return -1;
  }
}
