/*
 * RequestHandler defaults for handlers that serve only reads. The supported methods are HEAD and
 * GET, and post, put and delete throw MethodNotImplementedException (501) unless overridden. head
 * and get stay abstract.
 */
package com.bralatix.sdk.http;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;

import java.util.Set;

public interface ReadOnlyRequestHandler extends RequestHandler {

  @Override
  public default Set<String> getSupportedMethods() {
    return ImmutableSet.of("HEAD", "GET");
  }

  @Override
  public default void post(Context context) {
    throw new MethodNotImplementedException();
  }

  @Override
  public default void put(Context context) {
    throw new MethodNotImplementedException();
  }

  @Override
  public default void delete(Context context) {
    throw new MethodNotImplementedException();
  }

}
