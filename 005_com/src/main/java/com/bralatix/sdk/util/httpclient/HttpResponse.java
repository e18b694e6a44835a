/*
 * Wraps an executed HttpMethod to expose its status line and body stream. The method's connection
 * is released at most once, either through release or when the object is finalized.
 */
package com.bralatix.sdk.util.httpclient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient2.HttpMethod;

public class HttpResponse {
  private HttpMethod method;
  private boolean released = false;

  public HttpResponse(HttpMethod method) {
    this.method = method;
  }
  
  @Override()
  public void finalize() throws Throwable {
    super.finalize();
    release();
  }
  
  public int getStatusCode() {
    return method.getStatusLine().getStatusCode();
  }
  
  public String getStatus() {
    return method.getStatusLine().toString();
  }
  
  public InputStream getInputStream() throws IOException {
    return method.getResponseBodyAsStream();
  }
  
  public void release() {
    if(!released) {
      // The flag is set before releasing, so a later finalize after an explicit release does
      // nothing.
      released = true;
      if(method != null) {
        method.releaseConnection();
      }
    }
  }  
}
