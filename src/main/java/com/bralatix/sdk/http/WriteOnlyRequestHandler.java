/*
 * Gives request handlers write-only defaults: only POST, PUT and DELETE are advertised as
 * supported, and HEAD and GET throw MethodNotImplementedException.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;

import java.util.Set;

/**
 * An interface for a common write only request handler
 */
@Beta
public interface WriteOnlyRequestHandler extends RequestHandler {
  
  @Override
  public default Set<String> getSupportedMethods() {
    // Omits GET and HEAD, whose defaults below always throw.
    return ImmutableSet.of("POST", "PUT", "DELETE");
  }

  @Override
  public default void head(Context context) {
    throw new MethodNotImplementedException();
  }
      
  @Override
  public default void get(Context context) {
    throw new MethodNotImplementedException();
  }
}
