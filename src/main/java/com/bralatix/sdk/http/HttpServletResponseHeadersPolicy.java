package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Applies a map of header names to value sets onto a response.
 */
@Beta
public abstract class HttpServletResponseHeadersPolicy implements HttpServletResponsePolicy {

  @Override
  public final void apply(HttpServletResponse response) {
    for (Map.Entry<String, ? extends Set<String>> headerSet : getHeaders(response).entrySet()) {
      String headerName = headerSet.getKey();
      // The first value replaces any previous value of the header; the remaining values in the
      // set are added alongside it.
      boolean first = true;
      for (String headerValue : headerSet.getValue()) {
        if (first) {
          response.setHeader(headerName, headerValue);
          first = false;
        } else {
          response.addHeader(headerName, headerValue);
        }
      }
    }
  }

  protected abstract Map<String, ? extends Set<String>> getHeaders(HttpServletResponse response);

}
