/*
 * RequestHandler whose default supported methods are GET and POST; every handler callback stays
 * abstract.
 */
package com.bralatix.sdk.http;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public interface ReadWriteRequestHandler extends RequestHandler {

  @Override
  public default Set<String> getSupportedMethods() {
    return ImmutableSet.of("GET", "POST");
  }

}
