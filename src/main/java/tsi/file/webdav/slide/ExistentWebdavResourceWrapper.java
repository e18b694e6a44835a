/*
 * Wraps a WebDAV resource known to exist, reporting it valid with no error and reading its content
 * type, modification time and length from the resource's own properties. Child listings take one
 * of three routes: a server-side paged, sorted or filtered query; the shared children cache when
 * the parent allows it; or a direct full fetch. Each child resource becomes another instance of
 * this class through createForChildResource, which may first let the parent correct the child's
 * URL, depending on a server property.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.UserContext;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavResources;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

final class ExistentWebdavResourceWrapper extends AbstractSuccessfulRequestWebdavResourceWrapper {

  public static final ExistentWebdavResourceWrapper createForChildResource(AbstractSlideClientFile parentFile, WebdavResource childResource) {
    // The property defaults to false, so child URLs stay as the server returned them unless
    // webdav_fix_child_urls is set.
    boolean shouldFixUrls = SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
        "webdav_fix_child_urls", false);

    if (shouldFixUrls) {
      parentFile.fixChildUrl(childResource);
    }

    return new ExistentWebdavResourceWrapper(childResource);
  }

  ExistentWebdavResourceWrapper(WebdavResource webdavResource) {
    super(webdavResource);
  }

  @Override
  public final String toString() {
    return getClass().getName() + ":" + getURI().toString();
  }

  @Override
  public final boolean isValid() {
    return true;
  }

  @Override
  public final Exception getError() {
    return null;
  }

  @Override
  public final Children getChildren(AbstractSlideClientFile parent, int start, int count, String sortOrder,
      String directorySortOption, String nameFilter) throws IOException, WebdavException {
    // Only a plain full listing (no page, order or name filter) can come from the children cache;
    // the others are asked of the server, which sorts, filters and pages.
    if (start > 0 || count > 0 || sortOrder != null || StringUtils.isNotEmpty(nameFilter)) {
      // For example, start 0 and count 20 asks the server for the first page, while start 0, count
      // 0, no order and no filter falls through to the full listing below; a directorySortOption
      // alone does not force this path.
      return getChildrenPaged(parent, start, count, sortOrder, directorySortOption, nameFilter);
    }
    if (parent.shouldUseChildrenCache()) {
      return getChildrenWithCache(parent);
    } else {
      return getChildrenNoCache(parent);
    }
  }

  @Override
  protected final String getContentTypeFromData() {
    // A blank content type becomes null, so callers see a single value for unknown.
    return StringUtils.trimToNull(get().getGetContentType());
  }

  @Override
  protected final long getLastModifiedFromData() {
    return get().getGetLastModified();
  }

  @Override
  protected final long getContentLengthFromData() {
    return get().getGetContentLength();
  }

  private final Children getChildrenPaged(AbstractSlideClientFile parent, int start, int count, String sortOrder,
      String directorySortOption, String nameFilter) throws WebdavException {
    // A count of 0 means no limit.
    WebdavResources resources = SlideService.getInstance().getChildResources(get(), start, count > 0 ? count : -1,
        sortOrder, directorySortOption, nameFilter);
    List<ExistentWebdavResourceWrapper> children = resources.stream().map(r -> createForChildResource(parent, r))
        .collect(Collectors.toList());
    // Only a positive count yields paginated children with the server's total and the start
    // offset; an ordered or filtered query with no limit returns an unpaginated list.
    if (count > 0) {
      return Children.createPaginated(children, resources.getTotalCount(), start);
    }
    return Children.createUnpaginated(children);
  }

  private final Children getChildrenWithCache(AbstractSlideClientFile parent) throws IOException, WebdavException {
    final UserContext userContext = ((Context_) parent.getContext()).getUserContext();

    try {
      // Cached entries are turned back into wrappers for the parent's user, which requires the
      // parent's context to be a Context_.
      return Children.createUnpaginated(SlideChildrenCache.getInstance().get(this).map(cached -> cached.toWrapper(userContext))
          .collect(Collectors.toList()));
    } catch (RuntimeException e) {
      // A runtime failure of the cache is logged and the listing is fetched straight from the
      // server, so a broken cache costs a request rather than the listing.
      Debug.logSevere(e, "Failed to retrieve listing for " + parent + " from cache");
      return getChildrenNoCache(parent);
    }
  }

  private final Children getChildrenNoCache(AbstractSlideClientFile parent) throws WebdavException {
    return Children.createUnpaginated(SlideChildrenCache.getChildResources(get()).stream()
        .map(r -> createForChildResource(parent, r)).collect(Collectors.toList()));
  }
}
