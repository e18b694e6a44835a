/*
 * Holds the settings for one HTTP call: URL, credentials, proxy, headers, cookies, a function that
 * builds the HttpMethod from a URI, a redirect limit, an auto-follow flag and a socket timeout.
 * The constructors take the proxy and timeout from the server configuration when one exists.
 * HttpBrowser.request2method reads these values to set up its client and build the method. On a
 * 302 the browser changes the URL through setUrl and drops the credentials when getDomain changes,
 * so one instance is mutated as redirects are followed.
 */
package com.bralatix.sdk.util.httpclient;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FormUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;

import org.apache.commons.httpclient2.Cookie;
import org.apache.commons.httpclient2.HttpMethod;
import org.apache.commons.httpclient2.URI;
import org.apache.commons.httpclient2.URIException;
import org.apache.commons.httpclient2.methods.GetMethod;
import org.apache.commons.httpclient2.methods.HeadMethod;
import org.apache.commons.lang3.ObjectUtils;

/**
 * HttpRequest
 *
 * This is a container class for the HttpBrowser engine.  Each instance describes a single HTTP request.
 */
public class HttpRequest {
  /**
   * Uses the server's configured socket timeout, or 30000 ms when there is no ServerConfiguration
   * instance.
   */
  private static final int getDefaultRequestSocketTimeoutMs() {
    ServerConfiguration config = ServerConfiguration.getInstance();
    if(config != null) {
      return config.getServer().getSettings().getHttpRequestSocketTimeout();
    } else {
      return 30000;
    }
  }

  /**
   * A provider of HTTP GetMethod instances.
   */
  public final static Function<URI, GetMethod> GET_PROVIDER = 
    new Function<URI, GetMethod>() {
      @Override
      public final GetMethod apply(URI uri) {
        // The method gets only the path and query. The host reaches the client through the
        // HostConfiguration that request2method sets from the same URI.
        try {
          return new GetMethod(FormUtil.urlEncodeUTF8(uri.getPathQuery()));
        } catch(URIException e) {
          // The checked URIException cannot leave Function.apply, so it is wrapped. request2method
          // rethrows the cause when it is an IOException or RuntimeException.
          throw new TractionRuntimeException(e);
        }
      }
      @Override
      public final String toString() {
        return "Default GET method Provider";
      }
    };

  /**
   * A provider of HTTP HeadMethod instances.
   */
  public final static Function<URI, HeadMethod> HEAD_PROVIDER = 
    new Function<URI, HeadMethod>() {
      @Override
      public final HeadMethod apply(URI uri) {
        try {
          return new HeadMethod(FormUtil.urlEncodeUTF8(uri.getPathQuery()));
        } catch(URIException e) {
          throw new TractionRuntimeException(e);
        }
      }
      @Override
      public final String toString() {
        return "Default HEAD method Provider";
      }
    };

  public static final HttpRequest forHead(String url) {
    // Passing null credentials sends the request without setting any on the client state.
    return forHead(url, null);
  }

  public static final HttpRequest forHead(String url, HttpCredentials credentials) {
    HttpRequest req = new HttpRequest(url, credentials);
    req.setMethodProvider(HEAD_PROVIDER);
    return req;
  }

  public static final HttpRequest forGet(String url) {
    return forGet(url, null);
  }

  public static final HttpRequest forGet(String url, HttpCredentials credentials) {
    HttpRequest req = new HttpRequest(url, credentials);
    req.setMethodProvider(GET_PROVIDER);
    return req;
  }

  private String url;
  private HttpCredentials credentials;
  private ProxyConfiguration proxy;
  /**
   * Keyed by header name, so setting the same name again replaces the earlier value.
   */
  private HashMap<String, String> headers = new HashMap<String, String>();
  private Vector<Cookie> cookies = new Vector<Cookie>();
  /**
   * Left null unless set; getMethodProvider then falls back to GET_PROVIDER.
   */
  private Function<URI, ? extends HttpMethod> methodProvider;
  private int maxRedirectFollows = MAXIMUM_REDIRECT_FOLLOWS_DEFAULT;
  private boolean autoFollowRedirects = true;
  private int timeoutMs;


  public HttpRequest(String url) {
    this(url, null);
  }

  public HttpRequest(String url, HttpCredentials credentials) {
    this.url = url;
    this.credentials = credentials;
    // The proxy and timeout are read once here, so later configuration changes do not reach a
    // request that already exists.
    this.proxy = getServerDefaultProxyConfiguration();
    this.timeoutMs = getDefaultRequestSocketTimeoutMs();
  }

  protected final static ProxyConfiguration getServerDefaultProxyConfiguration() {
    if(ServerConfiguration.getInstance() == null) {
      return null;
    }
    // A null result means no proxy, and request2method then skips all proxy setup.
    return ServerConfiguration.getInstance().getServer().getSettings().getProxyConfiguration();
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public HttpCredentials getCredentials() {
    return credentials;
  }

  public void setCredentials(HttpCredentials credentials) {
    this.credentials = credentials;
  }

  public ProxyConfiguration getProxyConfiguration() {
    return this.proxy;
  }

  public void setProxyConfiguration(ProxyConfiguration proxy) {
    this.proxy = proxy;
  }

  public void setHeader(String name, String value) {
    // A null value removes the header, which lets callers clear one that was set earlier.
    if(value == null) {
      headers.remove(name);
    }
    else {
      headers.put(name, value);
    }
  }
  
  public void setHeader(String name, Date value) {
    if(value == null) {
      headers.remove(name);
    }
    else {
      SimpleDateFormat httpDateFormat = DateFormats.getHttpDateFormat(null);
      headers.put(name, httpDateFormat.format(value));
    }
  }

  /**
   * Returns all of the headers that have been set on this request.
   */
  public HashMap<String, String> getHeaders() {
    // Returns the live map, not a copy, so changes the caller makes alter the headers this request
    // sends.
    return headers;
  }

  /**
   * Returns the host name of the URL, without any port.  This is used by the cookie
   * logic and to detect redirects to another domain.
   */
  public String getDomain() {
    String host = FormUtil.getHostFromURL(url);

    // Cuts any port so only the host name is compared. For example, "example.com:8080" becomes
    // "example.com", so a redirect that only changes the port keeps the credentials.
    int colon = host.indexOf(':');
    if(colon != -1) {
      host = host.substring(0, colon);
    }

    return host;
  }

  /**
   * Adds a cookie to the request.
   */
  public void addCookie(String name, String value) {
    // The cookie takes the domain of the URL at the moment of the call, so adding it before a
    // setUrl binds it to the old host.
    Cookie cookie = new Cookie(getDomain(), name, value);
    cookie.setPath("/");
    cookies.add(cookie);
  }

  public void addCookie(Cookie cookie) {
    cookies.add(cookie);
  }

  /**
   * Returns the cookies that have been set.
   */
  public Cookie[] getCookies() {
    // Hands out a new array each call. request2method adds these cookies to the client's state on
    // every request.
    return cookies.toArray(new Cookie[cookies.size()]);
  }

  public void setMethodProvider(Function<URI, ? extends HttpMethod> methodProvider) {
    this.methodProvider = methodProvider;
  }

  public Function<URI, ? extends HttpMethod> getMethodProvider() {
    return ObjectUtils.defaultIfNull(methodProvider, GET_PROVIDER);
  }

  private static final int MAXIMUM_REDIRECT_FOLLOWS_DEFAULT = 20;
  private static final int MAXIMUM_REDIRECT_FOLLOWS_ABSOLUTE = 20;
  
  public int getMaximumRedirectFollows() {
    return this.maxRedirectFollows;
  }
  
  public void setMaximumRedirectFollows(int maxRedirectFollows) {
    // Clamps the limit to 0..20. For example, 50 becomes 20 and -3 becomes 0. With 0, HttpBrowser
    // follows no 302, because redirectCount 0 is not below 0.
    this.maxRedirectFollows = Math.max(Math.min(maxRedirectFollows, MAXIMUM_REDIRECT_FOLLOWS_ABSOLUTE), 0);
  }
  
  public boolean shouldAutomaticallyFollowRedirects() {
    // Passed to HttpMethod.setFollowRedirects. HttpBrowser's own 302 handling is separate and is
    // bounded only by getMaximumRedirectFollows.
    return this.autoFollowRedirects;
  }
  
  public void setAutomaticallyFollowRedirects(boolean autoFollowRedirects) {
    this.autoFollowRedirects = autoFollowRedirects;
  }

  /**
   * Set the socket timeout for reading data (SO_TIMEOUT).
   * 
   * @param timeoutMs the timeout in milliseconds; values of zero or less select the server default
   */
  public void setRequestSocketTimeoutMs(int timeoutMs) {
    // For example, 0 or -1 falls back to the server setting, or to 30000 ms without a
    // configuration.
    if(timeoutMs <= 0) {
      this.timeoutMs = getDefaultRequestSocketTimeoutMs();
    } else {
      this.timeoutMs = timeoutMs;
    }
  }
  
  public int getRequestSocketTimeoutMs() {
    // request2method applies this one value as the socket, connection-factory and connection
    // timeout.
    return timeoutMs;
  }
}
