/*
 * Builds the Cross-Origin-Resource-Policy header from one configured property, in the same way as
 * the opener policy. load matches the property text against Value with NONE as the fallback. Any
 * other constant becomes a single-value set under that header name, which is passed to the static
 * headers superclass. Instances come only from load, since the constructor is private.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * 
 * Header:
 *     <p><code>Cross-Origin-Resource-Policy: same-site</code>
 *     <p><code>Cross-Origin-Resource-Policy: same-origin</code>
 *     <p><code>Cross-Origin-Resource-Policy: cross-origin</code>
 */
@Beta
public final class CrossOriginResourcePolicy extends StaticHttpServletResponseHeadersPolicy {
    
	private enum Value {
		
        NONE("")
	    ,SAME_SITE("same-site")
	    ,SAME_ORIGIN("same-origin")
	    ,CROSS_ORIGIN("cross-origin")
	    ;
	    
    	/**
    	 * The exact text sent as the header value; it is empty only for NONE, which load never
    	 * sends.
    	 */
    	private final String headerValue;
    	
    	private Value(final String headerValue) {
    		this.headerValue = headerValue;
    	}
    	
    }

    public static final CrossOriginResourcePolicy load(final GetProperty props) {
    	final Value value = ObjectsUtil.enumFromString(Value.class, props.getProperty(null), Value.NONE);
    	if (value==Value.NONE) {
    		return new CrossOriginResourcePolicy(ImmutableMap.of());
    	} else {
    		return new CrossOriginResourcePolicy(ImmutableMap.of("Cross-Origin-Resource-Policy", ImmutableSet.of(value.headerValue)));
    	}
    }

    private CrossOriginResourcePolicy(final ImmutableMap<String,ImmutableSet<String>> headers) {
        super(headers);
    }
}
