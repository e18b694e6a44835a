package com.bralatix.sdk.util.httpclient;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.httpclient2.Cookie;
import org.apache.commons.httpclient2.Credentials;
import org.apache.commons.httpclient2.Header;
import org.apache.commons.httpclient2.HostConfiguration;
import org.apache.commons.httpclient2.HttpClient;
import org.apache.commons.httpclient2.HttpMethod;
import org.apache.commons.httpclient2.HttpMethodBase;
import org.apache.commons.httpclient2.HttpState;
import org.apache.commons.httpclient2.HttpURL;
import org.apache.commons.httpclient2.HttpsURL;
import org.apache.commons.httpclient2.NTCredentials;
import org.apache.commons.httpclient2.URI;
import org.apache.commons.lang3.StringUtils;

/**
 * HttpBrowser
 * 
 * A general-purpose HTTP client.  This class is not thread-safe, and requests should not be made in parallel on
 * the same instance.
 */
public class HttpBrowser {
  
  private static final String getRedirectUrl(HttpMethod method) {
    Header locationHeader = method.getResponseHeader("location");
    if(locationHeader == null) {
      return null;
    }
    String locationHeaderValue = locationHeader.getValue();
    if(StringUtils.isBlank(locationHeaderValue)) {
      return null;
    }
    return locationHeaderValue;
  }
  
  private final HttpClient client;
  
  /**
   * Default constructor.
   */ 
  public HttpBrowser() {
    client = new HttpClient();
  }
  
  /**
   * Downloads the content from the given URL to a file.
   * 
   * @param request  the request to download
   * @param output  the location where the file should be written
   * 
   * @return an HttpResult describing the result of this request
   */
  public final HttpResult download2file(HttpRequest request, File output) throws IOException {
    FileOutputStream fos = new FileOutputStream(output);
    try {
      return download2stream(request, fos);
    } finally {
      FileUtil.close(fos);
    }
  }
  
  /**
   * Downloads the content from the given URL to a TMP file.
   * 
   * @param request  the request to download
   * @param tf  the temporary file to which the content should be written
   * 
   * @return an HttpResult describing the result of this request
   */
  public final HttpResult download2tempfile(HttpRequest request, TempFile tf) throws IOException {
    OutputStream out = null;
    
    try {
      out = tf.getOutputStream();
      return download2stream(request, out);
    } finally {
      FileUtil.flush(out);
      FileUtil.close(out);
    }
  }
  
  /**
   * Downloads the content from the given URL as a String.
   * 
   * @param request  the request to download
   */
  public final String download2string(HttpRequest request) throws IOException {
    StringBuilder buffer = new StringBuilder();
    download2string(request, buffer);
    return buffer.toString();
  }
  
  /**
   * Downloads the content from the given URL as a String.  This version (compared to <code>download2string(HttpRequest)</code>) allows
   * for passing in your own buffer instance.
   * 
   * @param request  the request to download
   * @param buffer  the buffer to which the downloaded content should be appended
   * 
   * @return an HttpResult describing the result of this request
   */
  public final HttpResult download2string(HttpRequest request, StringBuilder buffer) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    HttpResult result = download2stream(request, baos);
    String charset = result.getCharset();
    byte[] bytes = baos.toByteArray();
    buffer.append(charset != null ? new String(bytes, charset) : new String(bytes));
    return result;
  }

  /**
   * Downloads the content from the given URL as a byte array.
   * 
   * @param request  the request to download
   * @param bytes  the ByteArrayOutputStream to which the downloaded content should be written
   * 
   * @return an HttpResult describing the result of this request
   */
  public final HttpResult download2bytes(HttpRequest request, ByteArrayOutputStream bytes) throws IOException {
    return download2stream(request, bytes);
  }
    
  /**
   * Downloads the content from the given URL to an OutputStream.
   * 
   * @param request  the request to download
   * @param output  the OutputStream to which the downloaded content should be written
   * 
   * @return an HttpResult describing the result of this request
   */
  public final HttpResult download2stream(HttpRequest request, OutputStream output) throws IOException {
    return download2stream(request, output, 0);
  }
  
  /**
   * @param output where the HTTP response body is written, or null to skip the body.
   */
  private final HttpResult download2stream(HttpRequest request, OutputStream output, int redirectCount) throws IOException {
    long bytes = -1;
    boolean redirected = false;
    HttpMethod method = null;
    HttpResult result;
    try {
      method = request2method(request);
      int statusCode = method.getStatusLine().getStatusCode();
      if(statusCode == 302) {
        redirected = true;
      }
      else if(statusCode >= 200 && statusCode < 300) {
        if(output != null) {
          InputStream in = method.getResponseBodyAsStream();
          if(in != null) {
            bytes = FileUtil.copyToEOF(in, output);
            in.close();
            output.flush();
          }
        }
      }
      
      result = new HttpResult();
      result.setBytes(bytes);
      result.setStatusCode(statusCode);
      result.setStatus(method.getStatusLine().toString());
      
      Header ctype = method.getResponseHeader("Content-Type");
      if(ctype != null) {
        result.setMimeType(ctype.getValue());
      }
      if(method instanceof HttpMethodBase) {
        result.setCharset(((HttpMethodBase)method).getResponseCharSet());
      }      
      result.setAllHeaders(method.getResponseHeaders());
    }
    finally {
      if(method != null) {
        method.releaseConnection();
      }
    }

    if(redirected) {
      String redirectUrl = getRedirectUrl(method);
      if(redirectUrl != null) {
        if(redirectCount < request.getMaximumRedirectFollows()) {
          String oldDomain = request.getDomain();
          request.setUrl(redirectUrl);
          if(!Objects.equals(oldDomain, request.getDomain())) {
            request.setCredentials(null);
          }
          return download2stream(request, output, redirectCount + 1);
        }
        Debug.logWarning(Debug.httpclient, "[HttpClient] ignoring redirect (" + redirectUrl + "): (hit max redirect " + request.getMaximumRedirectFollows() + ").");
      }
      Debug.logWarning(Debug.httpclient, "[HttpClient] ignoring HTTP redirect: no Location: response header was specified, or its value was empty/whitespace.");
    }
    
    return result;    
  }
  
  /**
   * Captures a remote web resource (e.g. an image or the contents of the <code>src</code> from an HTML <code>iframe</code> element).  
   * 
   * Note: If a 304 (Not Modified) response code is received, a FileData instance with an empty TempFile will be 
   * returned.
   * 
   * @param context  the current context, used to create the temporary file
   * @param url  the URL of the resource to capture and download
   * @param credentials  the credentials needed to access this url (can be null)
   * @param fallbackFilename  if the server cannot give us a filename (e.g. it is an HTTP or CGI call) what filename to use...
   * @return  a FileData object representing the http resource
   */
  public final FileData captureAndSave(Context context, String url, HttpCredentials credentials, String fallbackFilename) {
    if(url == null)
      return null;
    FileData capture;
    try {
      //url might be encoded for us in an HTML form, so let's uncvt it.
      url = FormUtil.uncvtHtmlFromFormField(url);
      
      HttpRequest request;
      if(credentials == null) {
        request = new HttpRequest(url);
      }
      else {
        request = new HttpRequest(url, credentials);
      }
      
      TempFile tf = ServerConfiguration.getInstance().getSdkFactory().createNewTempFile(context);
      HttpResult result = download2tempfile(request, tf);

      //Return the FileData even if it was not modified (e.g. statusCode == 304)
      if(result.getBytes() > 0 || result.getStatusCode() == 304) {
        tf.save();
        capture = tf.getFileData();
        capture.mimetype = result.getMimeType();
        capture.setContentLocation(url);
               
        //  If there is a query string, use it as the filename -- e.g. Cheyenne CGI scripts
        //  pass the filename in the query string of a GET-style url.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        int querymarker = filename.indexOf("?");
        if(querymarker != -1 && querymarker != 0) {
          filename = filename.substring(querymarker + 1);
        }

        //  Now remove any characters that windows won't allow in a 
        //  filesystem filename.
        filename = FileUtil.ILLEGAL_FILE_CHARS_WINDOWS.matcher(filename).replaceAll("_");

        //  If it turned out empty, we need a filename... let's use what the caller provided
        if("".equals(filename) && fallbackFilename != null) {
          filename = fallbackFilename;
        }
        capture.setFilename(filename);

        if(Debug.formparser.enabled()) {
          Debug.formparser.println("Successfully captured the contents of \"", url, "\" and saved it.  FileData: ", capture + ".");
        }
        
      } else {
        capture = null;
      }
    } catch(IOException ourException) {
      Debug.logWarning(Debug.httpclient, "[HttpClient] unable to capture \"" + url + "\": " + ourException);
      capture = null;
    }
    return capture;
  }

  public final InputStream download2stream(HttpRequest request) throws IOException {
    return download2stream(request, 0);
  }
  
  private final InputStream download2stream(HttpRequest request, int redirectCount) throws IOException {

    HttpMethod method = request2method(request);
    boolean redirected = false;
    InputStream result = null;

    int statusCode = method.getStatusLine().getStatusCode();
    Debug.httpclient.println("Status:  ", method.getStatusLine());
    if(statusCode >= 200 && statusCode < 300) {
      result = new HttpResultInputStream(method);
      Debug.httpclient.println("Created HttpResultInputStream for ", request.getUrl(), " (", result, ")");      
    } else {
      if(statusCode == 302) {
        redirected = true;
      }
      method.releaseConnection();
    }
    
    if(redirected) {
      String redirectUrl = getRedirectUrl(method);
      if(redirectUrl != null) {
        if(redirectCount < request.getMaximumRedirectFollows()) {
          String oldDomain = request.getDomain();
          request.setUrl(redirectUrl);
          if(!Objects.equals(oldDomain, request.getDomain())) {
            request.setCredentials(null);
          }
          return download2stream(request, redirectCount + 1);
        }
        Debug.logWarning(Debug.httpclient, "[HttpClient] ignoring redirect (" + redirectUrl + "): (hit max redirect " + request.getMaximumRedirectFollows() + ").");
      }
      Debug.logWarning(Debug.httpclient, "[HttpClient] ignoring HTTP redirect: no Location: response header was specified, or its value was empty/whitespace.");
    }
    
    return result;
  }
  
  public final HttpMethod request2method(HttpRequest request) throws IOException {
    //Get config data from request object.
    final String url = request.getUrl();
    final HttpCredentials credentials = request.getCredentials();
    final ProxyConfiguration proxy = request.getProxyConfiguration();
    final HashMap<String, String> headers = request.getHeaders(); 
    
    URI uri;
    if(url.startsWith("https:")) {
      uri = new HttpsURL(url);
    } else if(url.startsWith("http:")) {
      uri = new HttpURL(url);
    } else {                   
      throw new IOException("Valid HTTP URLs must start with http:// or https://");
    }

    int timeout = request.getRequestSocketTimeoutMs(); 
    client.setTimeout(timeout);
    client.setHttpConnectionFactoryTimeout(timeout);
    client.setConnectionTimeout(timeout);
    
    //Cookies
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      HttpState state = client.getState();
      state.addCookies(cookies);
      client.setState(state);
    }

    HostConfiguration host = client.getHostConfiguration();
    host.setHost(uri);
        
    if(credentials != null) {
      Credentials real = credentials.getCredentials();
      if(real != null) {
          client.getState().setCredentials(credentials.getRealm(), uri.getHost(), real);
      }
    }
    
    if(proxy != null) {
      String hostName = uri.getHost();
      if("localhost".equalsIgnoreCase(hostName) || "127.0.0.1".equals(hostName)) {
        Debug.httpclient.println("Bypassing proxy for request to host '", hostName, "'.");
      } else {
        host.setProxy(proxy.getHost(), proxy.getPort());
        HttpCredentials proxyCredentials = proxy.getCredentials();
        if(proxyCredentials != null) {
          Credentials proxyReal = proxyCredentials.getCredentials();
          if(proxyReal != null) {
            Debug.httpclient.println("Using ", proxyReal.getClass().getName(), " to authenticate with proxy server.");           
            if(!(proxyReal instanceof NTCredentials)) {
              Debug.httpclient.println("Using pre-emptive authentication with proxy server.");
              client.getState().setAuthenticationPreemptive(true);
            }
            client.getState().setProxyCredentials(null, null, proxyReal);            
          }
        }
      }
    }
    
    HttpMethod method;
    try {
      method = request.getMethodProvider().apply(uri);
    } catch(TractionRuntimeException e) {
      Throwable cause = e.getCause();
      if(cause == null) {
        throw e;
      } else if(cause instanceof IOException) {
        throw (IOException)cause;
      } else if(cause instanceof RuntimeException) {
        throw (RuntimeException)cause;
      } else {
        throw e;
      }
    }
    for(Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry<String, String> cur = iter.next();
      method.setRequestHeader(cur.getKey(), cur.getValue());
    }
    method.setFollowRedirects(request.shouldAutomaticallyFollowRedirects());
    client.executeMethod(method);
    return method;
  }
}
