/*
 * Supplies one fixed set of response headers, mapping each header name to its values, for every
 * response: getHeaders returns the map given to the constructor unchanged, whatever response is
 * passed in.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * An easy-to-use {@link HttpServletResponseHeadersPolicy} specifying headers
 * verbatim and thus unconditionally.
 */
@Beta
public class StaticHttpServletResponseHeadersPolicy extends HttpServletResponseHeadersPolicy
{
    private final ImmutableMap<java.lang.String,ImmutableSet<java.lang.String>> headers;

    public StaticHttpServletResponseHeadersPolicy(ImmutableMap<java.lang.String,ImmutableSet<java.lang.String>> headers) {
        // A null map fails here at construction, not later when headers are requested.
        this.headers = Objects.requireNonNull(headers, "headers");
    }

    @Override
    protected final Map<java.lang.String,? extends Set<java.lang.String>> getHeaders(HttpServletResponse resp) {
        return this.headers;
    }
}
