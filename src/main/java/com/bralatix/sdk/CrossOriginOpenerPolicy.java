/*
 * Turns one configured property into a fixed Cross-Origin-Opener-Policy response header for the
 * static headers superclass. load reads the property, matches it to a Value constant with NONE as
 * the fallback, and gives the constructor either an empty map or a one-entry map holding that
 * constant's header text. The constructor is private, so load is the only way to build an
 * instance.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Header:
 *     <p><code>Cross-Origin-Opener-Policy: unsafe-none</code>
 *     <p><code>Cross-Origin-Opener-Policy: same-origin-allow-popups</code>
 *     <p><code>Cross-Origin-Opener-Policy: same-origin</code>
 */
@Beta
public final class CrossOriginOpenerPolicy extends StaticHttpServletResponseHeadersPolicy {

	private enum Value {
	
		NONE("")
	    ,UNSAFE_NONE("unsafe-none")
	    ,SAME_ORIGIN_ALLOW_POPUPS("same-origin-allow-popups")
	    ,SAME_ORIGIN("same-origin")
	    ;
	    
		private final String headerValue;
		
		private Value(final String headerValue) {
			this.headerValue = headerValue;
		}
		
	}
	
    public static final CrossOriginOpenerPolicy load(final GetProperty props) {
    	final Value value = ObjectsUtil.enumFromString(Value.class, props.getProperty(null), Value.NONE);
    	// NONE, with its empty text, means no header is set at all rather than an empty one.
    	if (value==Value.NONE) {
    		return new CrossOriginOpenerPolicy(ImmutableMap.of());
    	} else {
    		return new CrossOriginOpenerPolicy(ImmutableMap.of("Cross-Origin-Opener-Policy", ImmutableSet.of(value.headerValue)));
    	}
    }
	
    private CrossOriginOpenerPolicy(final ImmutableMap<String,ImmutableSet<String>> headers) {
    	super(headers);
    }
    
}
