/*
 * Builds the HTTP URI for a WebDAV path and wraps it in a resource wrapper that contacts the
 * server only when it is first used. The static getWebdavConnectionURI overloads fall back to the
 * local WebDAV root and combine that server's scheme, user info, host and port with the path. The
 * createInstance overloads all end in the constructor that takes the URI. The first call to
 * delegate() runs loadRealWrapper once and keeps whichever wrapper it picks (failed, existent or
 * non-existent) for every later forwarded call, while getURI answers without any request.
 */
package tsi.file.webdav.slide;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.util.log.Debug;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Supplier;

import org.apache.webdav.lib.WebdavResource;

import tsi.admin.security.ServerPort;
import tsi.sdk.Context_;

final class DeferredWebdavResourceWrapper extends ForwardingWebdavResourceWrapper {


  /**
   * Returns the URI which points to the resource path denoted by arg path on the local WebDAV
   * server. The requests authenticate through the client (see TractionHttpClientBuilderFactory),
   * so the URI carries no credentials.
   */
  public static final URI getWebdavConnectionURI(String path) throws URISyntaxException {
    return getWebdavConnectionURI(null, path);
  }


  /**
   * Builds the connection URI on the given WebDAV server (or the local one when null).
   */
  public static final URI getWebdavConnectionURI(String webdavUrl, String path) throws URISyntaxException {
    if (null == webdavUrl) {
      webdavUrl = ServerPort.getWebdavRootUrl();
    }

    // Only the scheme, user info, host and port of the server URL are kept; any path on the server
    // URL is replaced by the given path.
    URI url = uriToHttpURI(webdavUrl, path);
    Debug.webdav.println("getWebdavConnectionURI: ", path, " => ", url);
    return url;
  }


  static final DeferredWebdavResourceWrapper createInstance(Context_ ctx, String suppliedWebUrl) {
    Debug.webdav.println("DeferredWebdavResourceWrapper: ", suppliedWebUrl, " (", ctx.getUser(), ")");
    // The context is used only in the log line, and the URI is always built against the local
    // server.
    return createInstance((String) null, suppliedWebUrl);
  }


  static final DeferredWebdavResourceWrapper createInstance(String remoteServer, String suppliedWebUrl) {
    URI httpUrl;
    try {
      httpUrl = getWebdavConnectionURI(remoteServer, suppliedWebUrl);
    } catch (URISyntaxException e) {
      // A malformed server URL or path becomes an unchecked exception, so callers need not handle
      // URISyntaxException.
      throw new TractionRuntimeException("Failed to construct a URI for the supplied server " + remoteServer
          + " and supplied URL " + suppliedWebUrl, e);
    }

    return createInstance(httpUrl, suppliedWebUrl);
  }

  static final DeferredWebdavResourceWrapper createInstance(URI httpUrl, String suppliedWebUrl) {
    return new DeferredWebdavResourceWrapper(httpUrl, suppliedWebUrl);
  }

  //
  // Implementation
  //

  private static URI uriToHttpURI(String remoteServer, String uri) throws URISyntaxException {
    // The server's scheme, credentials, host and port with the given (unencoded) path.
    URI server = new URI(remoteServer);
    // The multi-argument URI constructor quotes illegal characters itself, which is why the path
    // is passed unencoded; query and fragment are dropped.
    return new URI(server.getScheme(), server.getUserInfo(), server.getHost(), server.getPort(), uri, null, null);
  }

  private final URI httpUrl;
  private final String suppliedWebUrl;
  private final Supplier<WebdavResourceWrapper> wrapperSupplier;

  DeferredWebdavResourceWrapper(URI httpUrl, String suppliedWebUrl) {
    this.httpUrl = httpUrl;
    this.suppliedWebUrl = suppliedWebUrl;
    // Memoizing means the server request happens at most once per wrapper and never at
    // construction time.
    this.wrapperSupplier = Suppliers.memoize(this::loadRealWrapper);
  }

  @Override
  public final URI getURI() {
    return httpUrl;
  }

  @Override
  protected final WebdavResourceWrapper delegate() {
    return wrapperSupplier.get();
  }

  private final WebdavResourceWrapper loadRealWrapper() {
    WebdavResource webdavResource;
    try {
      // Any exception here, not only an I/O failure, becomes a failed wrapper, so delegate() does
      // not throw for a load failure.
      webdavResource = WebdavResource.createDefaultInstanceInitialized(httpUrl);
    } catch (Exception e) {
      Debug.logInfo(Debug.webdav, e, "Failed to load slide file webdav resource for URL '" + getSuppliedUrl() + "'");
      // could not even load the file so return an invalid client file
      return new FailedRequestWebdavResourceWrapper(httpUrl, e);
    }

    if (webdavResource.exists()) {
      return new ExistentWebdavResourceWrapper(webdavResource);
    } else {
      // A resource that loads but does not exist carries a FileNotFoundException naming the URL
      // the caller supplied.
      return new NonExistentWebdavResourceWrapper(webdavResource, new FileNotFoundException(getSuppliedUrl() + " not found."));
    }
  }

  /**
   * Messages prefer the URL as the caller gave it and fall back to the full HTTP URI when none was
   * supplied.
   */
  private final String getSuppliedUrl() {
    if (suppliedWebUrl != null) {
      return suppliedWebUrl;
    } else {
      return httpUrl.toString();
    }
  }
}
