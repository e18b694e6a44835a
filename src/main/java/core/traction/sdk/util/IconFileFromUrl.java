/*
 * Wraps an image URL as an icon file whose bytes, metadata and date are loaded on first use rather
 * than when the file is built. createInstance picks a source by the URL's form: a data URL is
 * parsed in memory, an HTTP URL is fetched through a CacheableURLConnection, and anything else
 * becomes an invalid result that carries an error message. Every content accessor goes through
 * getOrLoadResult, which asks the source for a Result once and keeps it, so later calls see the
 * same outcome. Equality and hashing depend only on the URL string, never on whether loading
 * worked.
 */
package core.traction.sdk.util;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.util.AbstractIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.cache.CacheableURLConnection;

@Beta
public final class IconFileFromUrl extends AbstractIconFile {
  private final URISource source;
  /**
   * Null until the first content accessor runs; once set it is never replaced, so a failed fetch
   * stays failed for this instance.
   */
  private Result result;

  /**
   * Holds the URL and a fallback file name; subclasses differ only in how createResult builds the
   * content.
   */
  private static abstract class URISource {
    final String imageUrlSpec;
    final String defaultFileName;

    URISource(String imageUrlSpec, String defaultFileName) {
      this.imageUrlSpec = imageUrlSpec;
      this.defaultFileName = defaultFileName;
    }

    /**
     * The 50-character limit keeps ordinary output short, while toDebugString allows 250 for logs.
     */
    @Override
    public final String toString() {
      return SnippetUtil.truncate(imageUrlSpec, 50);
    }

    /**
     * Only the URL string is compared, so sources with the same URL but different default names or
     * caching flags are equal.
     */
    @Override
    public final boolean equals(Object other) {
      if (other instanceof URISource otherSource) {
        if (Objects.equals(imageUrlSpec, otherSource.imageUrlSpec)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public final int hashCode() {
      return Objects.hash(imageUrlSpec);
    }

    public final String toDebugString() {
      return SnippetUtil.truncate(imageUrlSpec, 250);
    }

    /**
     * The generator is ignored and the spec comes back as given, so getURL and getDirectURL on the
     * outer class return the same string.
     */
    public final String getUrl(TractionUrlGenerator urlgen) {
      return imageUrlSpec;
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed spec.
     */
    public final URI getURI() {
      return URI.create(imageUrlSpec);
    }

    public abstract Result createResult();

    /**
     * Failures reuse the connection-backed result over an invalid connection, so they report no
     * success, a length of -1 and an input stream that throws with the stored message.
     */
    final Result createInvalidResult() {
      return createInvalidResult("Unsupported URL type.");
    }

    final Result createInvalidResult(String errorMessage) {
      return new CacheableURLConnectionResult(CacheableURLConnection.invalidInstance(), createErrorMetadata(errorMessage));
    }

    final FileData createErrorMetadata(String errorMessage) {
      // Error metadata has no content type; only the message and the content location describe the
      // failure.
      final FileData metadata = createDefaultMetadata(null);
      metadata.setErrorMessage(errorMessage);
      return metadata;
    }

    final FileData createDefaultMetadata(String contentType) {
      // The content type argument is passed on here, so metadata from this method carries the
      // content type from the response when one is given.
      final FileData metadata =
          FileData.createInstanceForUnnamedResource(getFilename(), contentType, null);
      metadata.setContentLocation(imageUrlSpec);
      return metadata;
    }

    final String getFilename() {
      // When what stripPath leaves of the spec is blank, the caller's default name is used
      // instead.
      return StringUtils.defaultIfBlank(JavaFileUtil.stripPath(imageUrlSpec), defaultFileName);
    }
  }

  private static final class DataURISource extends URISource {
    DataURISource(String imageUrlSpec, String defaultFileName) {
      super(imageUrlSpec, defaultFileName);
    }

    @Override
    public final Result createResult() {
      // The default file name is handed to the parser; a parse error message becomes the message
      // of an invalid result.
      final UrlUtil.DataURIParseResult dataUriResult = UrlUtil.parseDataURI(getURI(), defaultFileName);
      if (dataUriResult.wasSuccessful()) {
        return new DataURIResult(dataUriResult);
      } else {
        return createInvalidResult(dataUriResult.getErrorMessage());
      }
    }
  }

  private static final class HttpURISource extends URISource {
    private final boolean allowResultCaching;

    HttpURISource(String imageUrlSpec, String defaultFileName, boolean allowResultCaching) {
      super(imageUrlSpec, defaultFileName);
      this.allowResultCaching = allowResultCaching;
    }

    @Override
    public final Result createResult() {
      try {
        // No extra request headers are sent, and the caller's caching flag decides whether the
        // library may reuse a stored response.
        final CacheableURLConnection<byte[]> conn = CacheableURLConnection.getBytesInstance(
            getURI().toURL(),
            allowResultCaching,
            ImmutableMap.of());
        return new CacheableURLConnectionResult(conn, createDefaultMetadata(conn.getContentType()));
      } catch (IOException | RuntimeException e) {
        Debug.logWarning(Debug.sdk, e, "Failed to retrieve image for source " + toDebugString());
        return createInvalidResult("Failed to retrieve image: " + e.getMessage());
      }
    }
  }

  /**
   * Used for any spec that is neither a data URL nor an HTTP URL; nothing is ever fetched for it.
   */
  private static final class UnsupportedURISource extends URISource {
    UnsupportedURISource(String imageUrlSpec, String defaultFileName) {
      super(imageUrlSpec, defaultFileName);
    }

    @Override
    public final Result createResult() {
      return createInvalidResult();
    }
  }

  /**
   * The common view over both kinds of loaded content; wasSuccessful feeds the outer class's
   * validity check.
   */
  private interface Result {
    boolean wasSuccessful();
    long getLength();
    InputStream getInputStream() throws IOException;
    FileData getMetadata();
    Date getDate();
    Icon.ImageResourceType getImageResourceType();
  }

  private static final class DataURIResult implements Result {
    private final UrlUtil.DataURIParseResult dataUriResult;
    private final Date date;

    private DataURIResult(UrlUtil.DataURIParseResult dataUriResult) {
      this.dataUriResult = dataUriResult;
      // A data URL has no server date, so the moment of parsing serves as the last-modified date.
      date = new Date();
    }

    @Override
    public final boolean wasSuccessful() {
      return dataUriResult.wasSuccessful();
    }

    @Override
    public final FileData getMetadata() {
      return dataUriResult.getMetadata();
    }

    @Override
    public final long getLength() {
      return dataUriResult.getLength();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
      return dataUriResult.getInputStream();
    }

    @Override
    public final Date getDate() {
      return date;
    }

    @Override
    public final Icon.ImageResourceType getImageResourceType() {
      return Icon.ImageResourceType.DATA;
    }
  }

  private static final class CacheableURLConnectionResult implements Result {
    private final CacheableURLConnection<byte[]> conn;
    private final FileData metadata;

    private CacheableURLConnectionResult(
        CacheableURLConnection<byte[]> conn,
        FileData metadata
    ) {
      this.conn = conn;
      this.metadata = metadata;
    }

    @Override
    public final boolean wasSuccessful() {
      return conn.isValid();
    }

    @Override
    public final FileData getMetadata() {
      return metadata;
    }

    @Override
    public final long getLength() {
      if (conn.isValid()) {
        return conn.length();
      } else {
        // -1 marks an unknown length when the connection did not succeed.
        return -1;
      }
    }

    @Override
    public final InputStream getInputStream() throws IOException {
      if (conn.isValid()) {
        // Each call wraps the content in a new stream, so the bytes can be read more than once.
        return new ByteArrayInputStream(conn.getContent());
      } else {
        // The message comes from the metadata built by createInvalidResult, e.g. "Connection
        // failed (Unsupported URL type.)." for an unsupported URL.
        throw new IOException("Connection failed (" + metadata.getErrorMessage() + ").");
      }
    }

    @Override
    public final Date getDate() {
      return conn.getDate();
    }

    @Override
    public final Icon.ImageResourceType getImageResourceType() {
      return Icon.ImageResourceType.EXTERNAL_RETRIEVED;
    }
  }

  /**
   * Creates a new {@link IconFileFromUrl} instance.
   */
  public static final IconFileFromUrl createInstance(
      String imageUrlSpec,
      String defaultFileName,
      boolean allowResultCaching) {
    return new IconFileFromUrl(getURISource(imageUrlSpec, defaultFileName, allowResultCaching));
  }

  private static final URISource getURISource(
      String imageUrlSpec,
      String defaultFileName,
      boolean allowResultCaching) {
    final URISource source;
    // A null URL fails here, before any kind of source is chosen.
    Objects.requireNonNull(imageUrlSpec, "image URL");
    // Data URLs are checked before HTTP URLs, and whatever matches neither still yields a file,
    // one that is invalid when loaded.
    if (UrlUtil.isDataUrl(imageUrlSpec)) {
      source = new DataURISource(imageUrlSpec, defaultFileName);
    } else if (UrlUtil.isHttpUrl(imageUrlSpec)) {
      source = new HttpURISource(imageUrlSpec, defaultFileName, allowResultCaching);
    } else {
      source = new UnsupportedURISource(imageUrlSpec, defaultFileName);
    }
    return source;
  }

  /**
   * Nothing is loaded here; the first content accessor does that.
   */
  private IconFileFromUrl(URISource source) {
    this.source = source;
  }

  @Override
  public final String toString() {
    final StringBuilder ret = new StringBuilder();
    ret.append(getClass().getSimpleName());
    ret.append(":{");
    ret.append(source);
    ret.append("}");
    return ret.toString();
  }

  @Override
  public final String toDebugString() {
    final StringBuilder ret = new StringBuilder();
    ret.append(getClass().getSimpleName());
    ret.append(":{");
    ret.append(source.toDebugString());

    final Dimensions<Integer> originalDimensions = getOriginalDimensions();
    if (originalDimensions != null) {
      ret.append(" (");
      ret.append(originalDimensions);
      ret.append(")");
    }

    if (!isValid()) {
      ret.append(" [INVALID]");
    }
    ret.append("}");

    return ret.toString();
  }

  /**
   * Two instances for the same URL are equal even when only one has loaded, or when their loads
   * differ.
   */
  @Override
  public final boolean equals(Object other) {
    if (other instanceof IconFileFromUrl otherIconFile) {
      if (Objects.equals(source, otherIconFile.source)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(source);
  }

  @Override
  public final String getFilename() {
    // This and the accessors below each load the result on first use, so calling any of them may
    // perform a network fetch.
    return getOrLoadResult().getMetadata().getFilename();
  }

  @Override
  public final InputStream getInputStream() throws IOException {
    return getOrLoadResult().getInputStream();
  }

  @Override
  public final String getContentType() {
    return getOrLoadResult().getMetadata().getContentType();
  }

  @Override
  public final String getContentId() {
    return getOrLoadResult().getMetadata().getContentId();
  }

  @Override
  public final long getByteSize() {
    return getOrLoadResult().getLength();
  }

  @Override
  public final Date getLastModified() {
    return getOrLoadResult().getDate();
  }

  @Override
  public final FileData getFileData() {
    // Hands out getCopy() of the stored metadata instead of the instance the result keeps.
    return getOrLoadResult().getMetadata().getCopy();
  }

  @Override
  public final Icon.ImageResourceType getImageResourceType() {
    return getOrLoadResult().getImageResourceType();
  }

  @Override
  public final boolean isPersistent() {
    // The content lives only at the URL or inside it, so nothing here counts as persistent.
    return false;
  }

  @Override
  protected final boolean isUnderlyingFileValid() {
    // Validity is known only by loading, so asking for it triggers the fetch.
    return getOrLoadResult().wasSuccessful();
  }

  @Override
  protected final Dimensions<Integer> getInitDimensions() {
    // Nothing is known before the content is loaded.
    return null;
  }

  @Override
  public final String getURL(TractionUrlGenerator urlgen) {
    return source.getUrl(urlgen);
  }

  @Override
  public final String getDirectURL(TractionUrlGenerator urlgen) {
    return source.getUrl(urlgen);
  }

  /**
   * Checks and sets the field with no locking; after the first call the stored result is returned.
   */
  private final Result getOrLoadResult() {
    if (result == null) {
      result = source.createResult();
    }
    return result;
  }
}
