/*
 * Single-method contract for changing an HttpServletResponse, such as setting its headers.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;

import javax.servlet.http.HttpServletResponse;

@Beta
public interface HttpServletResponsePolicy {
  
  public void apply(HttpServletResponse response);
  
}
