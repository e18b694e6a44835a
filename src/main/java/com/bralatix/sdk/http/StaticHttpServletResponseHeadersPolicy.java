package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * An
 * {@link HttpServletResponseHeadersPolicy} that adds a static set of response headers to the
 * {@link HttpServletResponse}.
 */
@Beta
public class StaticHttpServletResponseHeadersPolicy extends HttpServletResponseHeadersPolicy {

  /**
   * The same header map is returned for every response.
   */
  private final ImmutableMap<String, ImmutableSet<String>> headers;

  /**
   * Instantiates a new {@link StaticHttpServletResponseHeadersPolicy} with the specified headers.
   *
   * @param headers The HTTP servlet response headers to add to the {@link HttpServletResponse}.
   */
  public StaticHttpServletResponseHeadersPolicy(ImmutableMap<String, ImmutableSet<String>> headers) {
    // Rejects a null map at construction, so getHeaders never returns null.
    this.headers = Objects.requireNonNull(headers, "headers");
  }

  @Override
  protected final Map<String, ? extends Set<String>> getHeaders(
      HttpServletResponse response) {
    return this.headers;
  }

}
