/*
 * Applies the headers a subclass computes for a response, writing every value of every header name
 * through setHeader.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

@Beta
public abstract class HttpServletResponseHeadersPolicy implements HttpServletResponsePolicy {

  @Override
  public final void apply(HttpServletResponse response) {
    for (Map.Entry<String, ? extends Set<String>> headerSet : getHeaders(response).entrySet()) {
      String headerName = headerSet.getKey();
      for (String headerValue : headerSet.getValue()) {
        // setHeader replaces any earlier value, so when a name maps to several values only the
        // last one iterated remains.
        response.setHeader(headerName, headerValue);
      }
    }
  }

  protected abstract Map<String, ? extends Set<String>> getHeaders(HttpServletResponse response);

}
