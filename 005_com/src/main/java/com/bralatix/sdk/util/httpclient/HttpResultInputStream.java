/*
 * Presents the body of an executed HttpMethod as a stream.
 * HttpBrowser.download2stream(HttpRequest) returns it for 2xx responses without releasing the
 * connection, so the caller must close it. Reads, marks, resets and skips all go straight to the
 * body stream, and close also releases the method's connection.
 */
package com.bralatix.sdk.util.httpclient;

import com.bralatix.sdk.util.log.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient2.HttpMethod;

public class HttpResultInputStream extends InputStream {
  private final HttpMethod method;
  private final InputStream httpStream;

  public HttpResultInputStream(HttpMethod method) throws IOException {
    this.method = method;
    this.httpStream = getResponseBodyStream(method);
  }

  private static final InputStream getResponseBodyStream(HttpMethod method) throws IOException {
    InputStream input = method.getResponseBodyAsStream();

    //Always return a valid InputStream, even if one doesn't
    //come in the Response (this is apparently legal)
    if(input == null) {
      // A response with no body gives an empty stream, so the first read returns -1 and callers
      // need no null check.
      return new ByteArrayInputStream(new byte[] {});
    }
    return input;
  }

  @Override
  public int available() throws IOException {
    return httpStream.available();
  }

  @Override
  public void close() throws IOException {
    try {
      Debug.httpclient.print("Closing stream for " + this + "...");
      httpStream.close();
      Debug.httpclient.println("done.");
    } finally {
      // The finally block releases the connection even when closing the body stream throws.
      Debug.httpclient.print("Closing connection for " + method + "...");
      method.releaseConnection();
      Debug.httpclient.println("done.");
    }
  }

  @Override
  public void mark(int readlimit) {
    httpStream.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return httpStream.markSupported();
  }

  @Override
  public int read() throws IOException {
    return httpStream.read();
  }

  @Override
  public int read(byte[] b) throws IOException {
    return httpStream.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return httpStream.read(b, off, len);
  }

  @Override
  public void reset() throws IOException {
    httpStream.reset();
  }

  @Override
  public long skip(long n) throws IOException {
    return httpStream.skip(n);
  }
}
