/*
 * Exposes an HTTP status code and a flag saying whether the condition should be reported.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;

@Beta
public interface HasResponseCode {

  public int getHttpResponseStatusCode();

  public boolean shouldBeReported();

}
