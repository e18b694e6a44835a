package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;

/**
 * <p>The url can either be used authoritatively (so the url replaces the current
 * url) or as a parameter set, the 'authoritative' parameter determines which is
 * used.
 * <h3>Configuration</h3>
 * <ul>
 * <li><code>url</code> - (required, string) - A TractionUrl which will be
 * used either in its entirety or parsed for parameter names for parsing.</li>
 * <li><code>authoritative</code> (optional, boolean, default false) - Whether
 * or not to use <code>url</code> in its entirety.</li>
 * </ul>
 *
 */
public final class UrlModifyParseUrl extends UrlModify {
	
	private static final String ATTR_URL = "url";
	private static final String ATTR_AUTHORITATIVE = "authoritative";

    protected CTractionUrl getModifiedUrl(final Scope scope) {
    	
    	// get url copy to modify
    	final String urlSpec = getAttributeValue(ATTR_URL, scope, null);
        TractionUrl givenUrl = scope.getContext().getSdkFactory().parseUrl(urlSpec, scope.getContext());
        
        // authoritative?
        final String authVal = getAttributeValue(ATTR_AUTHORITATIVE, scope, null);
        boolean authoritative = NativeTypeConversion.stringToBoolean(authVal, false);
        if (authoritative) {
        	return givenUrl;
        }
 
        // apply params from the parsed url to the current page url
        TractionUrl baseUrl = getCurrentUrl(scope).copy();
        Iterator<String> paramNames = givenUrl.getParameterNames();
        while (paramNames.hasNext()) {
        	 String paramName = paramNames.next();
        	 baseUrl.setParameter(paramName, givenUrl.getParameter(paramName));
        }
        return baseUrl;
        
    }

}
