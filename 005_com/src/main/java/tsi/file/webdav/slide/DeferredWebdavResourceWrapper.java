package tsi.file.webdav.slide;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.UserContext;

import java.util.function.Supplier;

import org.apache.commons.httpclient2.HttpURL;
import org.apache.commons.httpclient2.HttpsURL;
import org.apache.commons.httpclient2.URI;
import org.apache.commons.httpclient2.URIException;
import org.apache.webdav.lib.WebdavResource;

import tsi.admin.ServerAdmin;
import tsi.auth.pluggable.SecureAuthBypass;

/**
 * Defers creating the WebdavResource until the first delegated call, so building one makes no
 * request to the server; the URL is known up front and getHttpURL never triggers a load.
 */
final class DeferredWebdavResourceWrapper extends ForwardingWebdavResourceWrapper {


  /**
   * Returns an HttpURL which points to the resource path denoted by arg path and using the credentials
   * of the UserContext.
   */
  public static final HttpURL getWebdavConnectionURL(String path, UserContext ctx) throws URIException {
    return getWebdavConnectionURL(ctx, null, path);
  }


  /**
   * Builds the connection URL on the given WebDAV server (or the configured one when null) with the
   * user's credentials set as user info.
   */
  public static final HttpURL getWebdavConnectionURL(UserContext ctx, String webdavUrl, String path) throws URIException {
    if (null == webdavUrl) {
      webdavUrl = ServerAdmin.getServerDataInterpreter().getWebdavURL();
    }

    HttpURL url = uriToHttpURL(webdavUrl, path);

    // The user is logged before user info is set, so this line never prints the credential.
    Debug.webdav.println("getWebdavConnectionURL: ", path, " (", ctx.getUser(), ") => ", url, " [", url.getClass().getName(), "]");
    String userName = ctx.getUser().getName();
    // The user name is base64 encoded before being put into the URL user info.
    userName = FormUtil.base64encodeFromString(userName);
    url.setUserinfo(userName, SecureAuthBypass.getKey(ctx.getUser()));
    return url;
  }


  static final DeferredWebdavResourceWrapper createInstance(UserContext userContext, String remoteServer, String suppliedWebUrl) {
    HttpURL httpUrl;
    try {
      httpUrl = getWebdavConnectionURL(userContext, remoteServer, suppliedWebUrl);
    } catch (URIException e) {
      throw new TractionRuntimeException("Failed to construct a URI for the supplied server " + remoteServer
          + " and supplied URL " + suppliedWebUrl, e);
    }

    return createInstance(httpUrl, suppliedWebUrl);
  }

  static final DeferredWebdavResourceWrapper createInstance(HttpURL httpUrl, String suppliedWebUrl) {
    return new DeferredWebdavResourceWrapper(httpUrl, suppliedWebUrl);
  }

  //
  // Implementation
  //

  private static HttpURL uriToHttpURL(String remoteServer, String uri) throws URIException {
    HttpURL url;

    // A prefix test only: any server string beginning with "https" gets an HttpsURL, everything
    // else a plain HttpURL.
    if (remoteServer.startsWith("https")) {
      url = new HttpsURL(remoteServer.toCharArray());
    } else {
      url = new HttpURL(remoteServer.toCharArray());
    }
    url.setPath(uri);
    return url;
  }

  private final HttpURL httpUrl;
  private final String suppliedWebUrl;
  private final Supplier<WebdavResourceWrapper> wrapperSupplier;

  DeferredWebdavResourceWrapper(HttpURL httpUrl, String suppliedWebUrl) {
    this.httpUrl = httpUrl;
    this.suppliedWebUrl = suppliedWebUrl;
    // Memoized so the real wrapper is loaded at most once and every later delegate call reuses the
    // same result, including a failed or non-existent one.
    this.wrapperSupplier = Suppliers.memoize(this::loadRealWrapper);
  }

  @Override
  public final HttpURL getHttpURL() {
    return httpUrl;
  }

  @Override
  protected final WebdavResourceWrapper delegate() {
    return wrapperSupplier.get();
  }

  /**
   * Never throws: a construction failure becomes a FailedRequestWebdavResourceWrapper carrying the
   * cause, and a missing resource becomes a NonExistentWebdavResourceWrapper holding a
   * FileNotFoundException.
   */
  private final WebdavResourceWrapper loadRealWrapper() {
    WebdavResource webdavResource;
    try {
      webdavResource = new WebdavResource(httpUrl);
    } catch (Exception e) {
      Debug.logInfo(Debug.webdav, e, "Failed to load slide file webdav resource for URL '" + getSuppliedUrl() + "'");
      // could not even load the file so return an invalid client file
      return new FailedRequestWebdavResourceWrapper(httpUrl, e);
    }

    if (webdavResource.exists()) {
      return new ExistentWebdavResourceWrapper(webdavResource);
    } else {
      return new NonExistentWebdavResourceWrapper(webdavResource, new FileNotFoundException(getSuppliedUrl() + " not found."));
    }
  }

  /**
   * Falls back to the full connection URL when no supplied URL was given, for use in messages.
   */
  private final String getSuppliedUrl() {
    if (suppliedWebUrl != null) {
      return suppliedWebUrl;
    } else {
      return httpUrl.toString();
    }
  }
}
