package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Header:
 *     <p><code>Referrer-Policy: no-referrer</code>
 *     <p><code>Referrer-Policy: no-referrer-when-downgrade</code>
 *     <p><code>Referrer-Policy: origin</code>
 *     <p><code>Referrer-Policy: origin-when-cross-origin</code>
 *     <p><code>Referrer-Policy: same-origin</code>
 *     <p><code>Referrer-Policy: strict-origin</code>
 *     <p><code>Referrer-Policy: strict-origin-when-cross-origin</code>
 *     <p><code>Referrer-Policy: unsafe-url</code>
 */
@Beta
public final class ReferrerPolicy extends StaticHttpServletResponseHeadersPolicy {

    /**
     * Constant names are matched from the property; the header strings are what gets sent. NONE
     * sends no header, leaving the browser's default.
     */
    private enum Value {

        NONE("")
        ,NO_REFERRER("no-referrer")
        ,NO_REFERRER_WHEN_DOWNGRADE("no-referrer-when-downgrade")
        ,ORIGIN("origin")
        ,ORIGIN_WHEN_CROSS_ORIGIN("origin-when-cross-origin")
        ,SAME_ORIGIN("same-origin")
        ,STRICT_ORIGIN("strict-origin")
        ,STRICT_ORIGIN_WHEN_CROSS_ORIGIN("strict-origin-when-cross-origin")
        ,UNSAFE_URL("unsafe-url")
        ;

        private final String headerValue;

        private Value(final String headerValue) {
            this.headerValue = headerValue;
        }

    }

    public static final ReferrerPolicy load(final GetProperty props) {
        final Value value = ObjectsUtil.enumFromString(Value.class, props.getProperty(null), Value.NONE);
        if (value == Value.NONE) {
            return new ReferrerPolicy(ImmutableMap.of());
        } else {
            return new ReferrerPolicy(ImmutableMap.of("Referrer-Policy", ImmutableSet.of(value.headerValue)));
        }
    }

    private ReferrerPolicy(final ImmutableMap<String, ImmutableSet<String>> headers) {
        super(headers);
    }

}
