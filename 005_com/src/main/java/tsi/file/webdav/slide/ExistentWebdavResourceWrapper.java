package tsi.file.webdav.slide;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.UserContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.webdav.lib.WebdavResource;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

final class ExistentWebdavResourceWrapper extends AbstractSuccessfulRequestWebdavResourceWrapper {

  /**
   * Child URLs are only corrected when the "webdav_fix_child_urls" property is true; it defaults
   * to false.
   */
  public static final ExistentWebdavResourceWrapper createForChildResource(AbstractSlideClientFile parentFile, WebdavResource childResource) {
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
    return getClass().getName() + ":" + getHttpURL().toString();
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
  public final Stream<? extends WebdavResourceWrapper> getChildren(AbstractSlideClientFile parent) throws IOException {
    // The parent decides whether its listing goes through the shared children cache.
    if (parent.shouldUseChildrenCache()) {
      return getChildrenWithCache(parent);
    } else {
      return getChildrenNoCache(parent);
    }
  }

  @Override
  protected final String getContentTypeFromData() {
    // A blank content type from the server is reported as null.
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

  private final Stream<? extends WebdavResourceWrapper> getChildrenWithCache(AbstractSlideClientFile parent) throws IOException {
    final UserContext userContext = ((Context_) parent.getContext()).getUserContext();

    try {
      // Cached entries are turned back into wrappers under the parent's user context.
      return SlideChildrenCache.getInstance().get(this).map(cached -> cached.toWrapper(userContext));
    } catch (RuntimeException e) {
      Debug.logSevere(e, "Failed to retrieve listing for " + parent + " from cache");
      return getChildrenNoCache(parent);
    }
  }

  private final Stream<? extends WebdavResourceWrapper> getChildrenNoCache(AbstractSlideClientFile parent) throws IOException {
    return Arrays.stream(SlideChildrenCache.getChildResources(get())).map(r -> createForChildResource(parent, r));
  }
}
