/*
 * Wraps a resource from the Apache WebDAV client and exposes its path, content, children and
 * metadata. The default methods build property, lock and version-comment access on top of
 * isValid(), get() and getError(). When the resource is invalid they return null, false or an
 * empty result, or rethrow the stored error if the caller asks for that.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavRuntimeException;
import org.apache.webdav.lib.methods.WebdavRequestServerException;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

interface WebdavResourceWrapper {
  String getPath();
  URI getURI();
  String getFilename();
  String getExtension();
  String getParentDirectoryPath();
  String getContentType();
  boolean isValid();
  boolean isDirectory();
  WebdavResource get();
  InputStream getInputStream() throws IOException;
  long getLastModified();
  long getContentLength();
  Exception getError();

  Stream<? extends WebdavResourceWrapper> getChildren(AbstractSlideClientFile client)
    throws IOException, WebdavException;

  /**
   * Returns the named property with a leading "/db/" removed, so "/db/share/x" becomes "share/x";
   * throwException chooses between throwing and returning null when the read fails.
   */
  default String getProperty(String propertyName, boolean throwException) {
    if (!isValid()) {
      if (throwException) {
        Exception error = getError();
        // A stored MessageException is rethrown unchanged; any other stored error is wrapped in a
        // new MessageException.
        if (error instanceof MessageException)
          throw (MessageException)error;

        throw new MessageException(error);
      }

      return null;
    }

    String propertyValue;
    try {
      propertyValue = get().getProperty(propertyName);
    } catch (WebdavRuntimeException e) {
      if (throwException) {
        // When the cause is a server-side request error, that cause is wrapped directly instead of
        // the client exception around it.
        if (e.getCause() instanceof WebdavRequestServerException x)
          throw new TractionRuntimeException(x);

        throw new TractionRuntimeException(e);
      }

      propertyValue = null;
    }

    // Strip a leading "/db/" prefix from the returned value.
    return StringUtils.removeStart(propertyValue, "/db/");
  }

  /**
   * False for a missing, null or empty value; with throwException set, failures still propagate
   * from getProperty.
   */
  default boolean hasProperty(String propertyName, boolean throwException) {
    String property = getProperty(propertyName, throwException);
    if (StringUtils.isEmpty(property))
      return false;

    return true;
  }

  LockDiscoveryProperty getLockDiscoveryProperty();

  default boolean isLocked() {
    return isValid() ? get().isLocked() : false;
  }

  /**
   * Keeps only active locks whose type is 0, each wrapped in a SlideLock; empty when there is no
   * lock discovery or no active lock list.
   */
  default Iterable<SlideLock> getLocks() {
    LockDiscoveryProperty lockDisc = getLockDiscoveryProperty();
    if (lockDisc == null)
      return Collections.emptyList();

    List<Lock> locks = lockDisc.getActiveLocks();
    if (locks == null)
      return Collections.emptyList();

    ArrayList<SlideLock> keep = new ArrayList<>();
    for (Lock lock : locks) {
      if (lock.getLockType() == 0)
        keep.add(new SlideLock(lock));
    }

    return keep;
  }

  /**
   * Uses the same type-0 filter as getLocks, but reads the lock discovery from get() and returns
   * only the first match, or null when the resource is invalid.
   */
  default SlideLock getFirstLock() {
    if (!isValid())
      return null;

    LockDiscoveryProperty lockdisc = get().getLockDiscovery();
    if (lockdisc != null) {
      List<Lock> locks = lockdisc.getActiveLocks();
      if (locks != null) {
        for (Lock lock : locks) {
          if (lock.getLockType() == 0)
            return new SlideLock(lock);
        }
      }
    }

    return null;
  }

  /**
   * Defaults to -1 unless an implementation overrides it.
   */
  default int getVersion() {
    return -1;
  }

  default void setHistoricVersionNumber(int version) {
  }

  /**
   * Swaps two fixed server comment texts for localized strings looked up by i18n.core, with the
   * English text as the default; any other value, including null, is returned unchanged.
   */
  default String getComment(boolean throwException) {
    String comment = getProperty("comment", throwException);
    if ("INITIAL VERSION.".equals(comment))
      return i18n.core("cfi_filedetails_initial_version_comment", "INITIAL VERSION.");

    if ("CREATED BY AUTO-VERSIONING.".equals(comment))
      return i18n.core("cfi_filedetails_auto_version_comment", "CREATED BY AUTO-VERSIONING.");

    return comment;
  }
}
