package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Header:
 *     <p><code>Cross-Origin-Embedder-Policy: unsafe-none</code>
 *     <p><code>Cross-Origin-Embedder-Policy: require-corp</code>
 *     <p><code>Cross-Origin-Embedder-Policy: credentialless</code>
 */
@Beta
public final class CrossOriginEmbedderPolicy extends StaticHttpServletResponseHeadersPolicy {

    /**
     * Constant names are matched from the property; the header strings are what gets sent. NONE
     * sends no header.
     */
    private enum Value {

        NONE("")
        ,UNSAFE_NONE("unsafe-none")
        ,REQUIRE_CORP("require-corp")
        ,CREDENTIALLESS("credentialless")
        ;

        private final String headerValue;

        private Value(final String headerValue) {
            this.headerValue = headerValue;
        }

    }

    public static final CrossOriginEmbedderPolicy load(final GetProperty props) {
        final Value value = ObjectsUtil.enumFromString(Value.class, props.getProperty(null), Value.NONE);
        if (value == Value.NONE) {
            return new CrossOriginEmbedderPolicy(ImmutableMap.of());
        } else {
            return new CrossOriginEmbedderPolicy(ImmutableMap.of("Cross-Origin-Embedder-Policy", ImmutableSet.of(value.headerValue)));
        }
    }

    private CrossOriginEmbedderPolicy(final ImmutableMap<String, ImmutableSet<String>> headers) {
        super(headers);
    }

}
