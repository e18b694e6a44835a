package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Sets up a scope that will generate the current url with specified parameter
 * changes.
 * <h3>Configuration</h3>
 * <p>All configuration attributes are treated as URL parameters.
 *
 */
public class UrlModify extends Tag {
    
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
    	
    	// set up scope
    	Context context = scope.getContext();
        CTractionUrl currentContextUrl = context.getUrl();
    	CTractionUrl modifiedUrl = getModifiedUrl(scope);
    	final Scope s = scope.create(this);
    	s.setCurrentUrlGenerator(modifiedUrl.getUrlGenerator());
    	context.setUrl(modifiedUrl);
    	
    	try {
    		// evaluate children
    		evalChildren(s, out);
    	} finally {
    		// restore the context url
    		context.setUrl(currentContextUrl);
    	}
    	
    }
	
	/**
	 * Modifies the current url with configuration parameters (used by this
	 * class during eval). Subclasses override this to control how URL changes
	 * are made.
	 * @param scope
	 * @return
	 */
	protected CTractionUrl getModifiedUrl(final Scope scope) {
		
        // get url copy to modify
        final TractionUrl currentUrlCopy = getCurrentUrl(scope).copy();
        
    	for (Attribute a : getAttributes()) {
    		String name = a.getName();
    		String value = a.eval(scope);
    		if (value != null) {
    			currentUrlCopy.setParameter(name, value);
    		}
    		else {
                currentUrlCopy.removeParameter(name);
    		}
    	}

    	return currentUrlCopy;
    	
	}

    /**
     * Gets the current URL (URL generator from scope) used as the base URL for
     * modified URLs.
     * @param scope
     * @return
     */
	protected final CTractionUrl getCurrentUrl(final Scope scope) {
		return scope.getCurrentUrlGenerator().getUrl(scope.getContext());
	}

}
